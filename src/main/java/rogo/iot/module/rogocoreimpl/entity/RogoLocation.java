/*
 * Extends IoTLocation with link fields and a LocationExtraInfo object, mapped to JSON and to the
 * RogoLocation table. The extra info is stored through LocationExtraConverter.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.LocationExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.impldao.LocationExtraConverter;

@DaoEntity(tableName = "RogoLocation")
public class RogoLocation extends IoTLocation {

    @SerializedName("link")
    @DaoField("link")
    private int link;

    @SerializedName("linkId")
    @DaoField("linkId")
    private String linkId;

    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(LocationExtraConverter.class)
    private LocationExtraInfo extraInfo;

    public LocationExtraInfo getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(LocationExtraInfo value) {
        this.extraInfo = value;
    }

    /**
     * Clears extraInfo on this same object and returns it; no copy is made, so the caller's
     * instance loses its extra info too.
     */
    public IoTLocation blind() {
        extraInfo = null;
        return this;
    }

    public int getLink() {
        return this.link;
    }

    public void setLink(int value) {
        this.link = value;
    }

    public String getLinkId() {
        return this.linkId;
    }

    public void setLinkId(String value) {
        this.linkId = value;
    }

    /**
     * Derives a long id from the inherited updatedAt value as Unix time through TimeUtil, so it
     * changes whenever updatedAt does.
     */
    public long getCid() {
        return TimeUtil.getUnixTime(getUpdatedAt());
    }
}
