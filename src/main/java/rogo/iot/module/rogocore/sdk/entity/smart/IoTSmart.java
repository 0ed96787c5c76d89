/*
 * Persistent smart record. It holds a uuid key, label, ownerId and locId strings, and the type and
 * subType ints that pick its kind, all set and read through plain accessors.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * A scene (type 0), schedule (type 1) or automation (type 2, kind given by subType).
 * uuid is the DAO primary key.
 */
public class IoTSmart extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String label;
    /**
     * Not checked against the listed values; any int is stored as given.
     */
    private int type;
    /**
     * Stored for every smart regardless of type; nothing here clears or checks it when type is not
     * 2.
     */
    private int subType;
    private String ownerId;
    private String locId;

    public IoTSmart() {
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getLocId() {
        return locId;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }
}
