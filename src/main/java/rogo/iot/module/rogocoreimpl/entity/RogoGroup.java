/*
 * Extends IoTGroup with a link code, a link id, an element id and a structured extra-info object.
 * Each maps under its own name to JSON through Gson and to a DAO column. The extra info is stored
 * through GroupExtraConverter, since it is an object rather than a plain column type.
 */
package rogo.iot.module.rogocoreimpl.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.platform.dao.DaoField;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.GroupExtraInfo;
import rogo.iot.module.rogocoreimpl.impl.impldao.GroupExtraConverter;

@DaoEntity(tableName = "RogoGroup")
public class RogoGroup extends IoTGroup {

    @SerializedName("link")
    @DaoField("link")
    private int link;

    @SerializedName("linkId")
    @DaoField("linkId")
    private String linkId;

    @SerializedName("elementId")
    @DaoField("elementId")
    private int elementId;

    @SerializedName("extraInfo")
    @DaoField("extraInfo")
    @DaoFieldConverter(GroupExtraConverter.class)
    private GroupExtraInfo extraInfo;

    public RogoGroup() {
    }

    /**
     * Leaves link, linkId, elementId and extraInfo at their defaults (0 or null), to be set after
     * construction.
     */
    public RogoGroup(String uuid, String label, String desc) {
        super(uuid, label, desc);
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

    public int getElementId() {
        return this.elementId;
    }

    public void setElementId(int value) {
        this.elementId = value;
    }

    public GroupExtraInfo getExtraInfo() {
        return this.extraInfo;
    }

    public void setExtraInfo(GroupExtraInfo value) {
        this.extraInfo = value;
    }
}
