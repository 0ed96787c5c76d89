/*
 * Adds a String array named extra to IoTSmartCmd, carried in JSON and stored in the RogoSmartCmd
 * table at version 2; it stays null unless set.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;

@DaoEntity(tableName = "RogoSmartCmd", version = 2)
public class RogoSmartCmd extends IoTSmartCmd {

    @SerializedName("extra")
    @DaoField("extra")
    private String[] extra;

    public String[] getExtra() {
        return this.extra;
    }

    public void setExtra(String[] value) {
        this.extra = value;
    }
}
