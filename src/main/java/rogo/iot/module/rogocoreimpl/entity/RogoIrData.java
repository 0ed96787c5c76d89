/*
 * Holds one stored IR data string for each device uuid and key, tagged with a user id, for both
 * JSON and the RogoIrData DAO table.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoPrimary;

@DaoEntity(tableName = "RogoIrData")
public class RogoIrData {
    /**
     * Both uuid and key are marked primary, so a row is identified by the pair: one uuid may hold
     * many keys, each key once.
     */
    @SerializedName("uuid")
    @DaoField("uuid")
    @DaoPrimary
    private String uuid;

    @SerializedName("key")
    @DaoField("key")
    @DaoPrimary
    private int key;

    @SerializedName("ird")
    @DaoField("ird")
    private String ird;

    @SerializedName("userId")
    @DaoField("userId")
    private String userId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getIrd() {
        return ird;
    }

    public void setIrd(String ird) {
        this.ird = ird;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
