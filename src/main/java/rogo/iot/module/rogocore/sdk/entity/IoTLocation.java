/*
 * Persistent home record with a uuid key and two free-text fields, label and desc, read and
 * written through plain accessors.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * A home. uuid is the DAO primary key.
 */
public class IoTLocation extends IoTBaseEntity {
    /**
     * Marked as the key for the platform DAO; the empty constructor leaves it null.
     */
    @DaoPrimary
    private String uuid;
    private String label;
    private String desc;

    public IoTLocation() {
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
}
