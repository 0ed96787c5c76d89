/*
 * Stores IoTGroupMember rows in the RogoGroupMember table at version 2; the two-argument
 * constructor pairs a group id with a device id.
 */
package rogo.iot.module.rogocoreimpl.entity;

import rogo.iot.module.platform.dao.DaoEntity;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;

@DaoEntity(tableName = "RogoGroupMember", version = 2)
public class RogoGroupMember extends IoTGroupMember {
    public RogoGroupMember() {
        super();
    }

    public RogoGroupMember(String groupId, String deviceId) {
        super(groupId, deviceId);
    }
}
