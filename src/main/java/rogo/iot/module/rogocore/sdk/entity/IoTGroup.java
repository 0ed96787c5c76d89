/*
 * A bean of a room or a control group, with plain getters and setters that do no checks.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * A room (type below 100) or a control group (type 100). uuid is the DAO primary key.
 */
public class IoTGroup extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String label;
    private String desc;
    /**
     * Defaults to 0, which is below 100, so a group whose type was never set reads as a room.
     */
    private int type;
    /**
     * Null until setLocationId is called; no constructor fills it.
     */
    private String locationId;

    public IoTGroup() {
    }

    /**
     * Leaves type at 0 and locationId null, so the new group counts as a room until setType(100)
     * is called.
     */
    public IoTGroup(String uuid, String label, String desc) {
        this.uuid = uuid;
        this.label = label;
        this.desc = desc;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
}
