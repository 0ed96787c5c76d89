/*
 * Extends IoTIrRemote with a uuid primary key, a user id and an ircs string; Gson serializes them,
 * and they are stored in the RogoIrRemote table.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoIgnore;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;

@DaoEntity(tableName = "RogoIrRemote")
public class RogoIrRemote extends IoTIrRemote {

    @SerializedName("uuid")
    @DaoField("uuid")
    @DaoPrimary
    private String uuid;

    /**
     * Because it is marked DaoIgnore, ircs travels in JSON but is left out of the table.
     */
    @SerializedName("ircs")
    @DaoIgnore
    private String ircs;

    @SerializedName("userId")
    @DaoField("userId")
    private String userId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIrcs() {
        return ircs;
    }

    public void setIrcs(String ircs) {
        this.ircs = ircs;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
