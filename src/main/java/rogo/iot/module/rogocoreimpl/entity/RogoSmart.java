/*
 * Extends IoTSmart with an int smid, carried in JSON and stored as a column of the RogoSmart
 * table.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;

@DaoEntity(tableName = "RogoSmart")
public class RogoSmart extends IoTSmart {

    @SerializedName("smid")
    @DaoField("smid")
    private int smid;

    public int getSmid() {
        return this.smid;
    }

    public void setSmid(int value) {
        this.smid = value;
    }
}
