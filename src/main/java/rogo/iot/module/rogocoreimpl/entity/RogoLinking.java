/*
 * Adds a structured LinkingExtraInfo object to IoTLinking. It travels in JSON under extraInfo and
 * is persisted in the RogoLinking table, version 2, through LinkingExtraInfoConverter.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.LinkingExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.impldao.LinkingExtraInfoConverter;

@DaoEntity(tableName = "RogoLinking", version = 2)
public class RogoLinking extends IoTLinking {

    /**
     * Null unless it is set or present in the source data.
     */
    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(LinkingExtraInfoConverter.class)
    private LinkingExtraInfo extraInfo;

    public LinkingExtraInfo getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(LinkingExtraInfo value) {
        this.extraInfo = value;
    }
}
