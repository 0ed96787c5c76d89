/*
 * A bean of plain getters and setters that links a device id to a group id, with no checks.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;

/**
 * Binding of a device (and some of its elements) to a control group. uuid is the DAO primary key.
 */
public class IoTGroupMember extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private String groupId;
    private String deviceId;
    /**
     * The device's elements in the group; null until set, and getElms returns this array itself
     * rather than a copy.
     */
    private int[] elms;

    public IoTGroupMember() {
    }

    /**
     * Leaves uuid and elms null; the primary key stays unset until setUuid is called.
     */
    public IoTGroupMember(String groupId, String deviceId) {
        this.groupId = groupId;
        this.deviceId = deviceId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int[] getElms() {
        return elms;
    }

    public void setElms(int[] elms) {
        this.elms = elms;
    }
}
