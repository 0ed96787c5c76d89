/*
 * Declares creation, update, lookup and deletion of groups, plus binding and unbinding of device
 * members in control groups. Lookups return directly, and changes answer through callbacks.
 * Members are found by their own uuid, by device and group, by device alone or by group.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;

/**
 * Rooms and control groups (type 100) with their device members.
 */
public interface GroupHandler {
    /**
     * The first four createGroup overloads differ only in whether they take a type, a locationId,
     * both or neither.
     */
    void createGroup(String label, String desc, RequestCallback<IoTGroup> successStatus);
    void createGroup(String label, String desc, String locationId, RequestCallback<IoTGroup> successStatus);
    void createGroup(String label, String desc, int type, RequestCallback<IoTGroup> successStatus);
    void createGroup(String label, String desc, int type, String locationId, RequestCallback<IoTGroup> successStatus);
    /**
     * Takes only a label; there is no description, type or location.
     */
    void createGroupCtl(String label, RequestCallback<IoTGroup> successStatus);
    void updateGroup(String id, String label, String desc, RequestCallback<IoTGroup> successStatus);
    IoTGroup get(String id);
    Collection<IoTGroup> getAll();
    Collection<IoTGroup> getGroupRooms();
    Collection<IoTGroup> getGroupCtls();
    void delete(String id, RequestCallback<Boolean> successCallback);
    IoTGroupMember getGroupCtlMember(String uuid);
    /**
     * Finds the member for one device in one group. The overload above finds it by the member's
     * own uuid.
     */
    IoTGroupMember getGroupCtlMember(String deviceId, String groupId);
    Collection<IoTGroupMember> getGroupCtlMembersByDevice(String deviceId);
    Collection<IoTGroupMember> getGroupCtlMembers(String groupId);
    /**
     * elms lists the element ids of the device to bind.
     */
    void bindGroupCtlMember(String groupId, String deviceId, int[] elms, RequestCallback<IoTGroupMember> requestCallback);
    void unboundGroupCtlMember(String groupId, String deviceId, SuccessStatus successStatus);
    /**
     * Returns the groups rather than the membership records that getGroupCtlMembersByDevice
     * returns.
     */
    Collection<IoTGroup> getCtlGroupByDevice(String deviceId);
}
