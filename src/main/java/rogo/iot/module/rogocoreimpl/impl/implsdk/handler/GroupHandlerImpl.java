/*
 * Manages device groups for the app's location. Creations, edits, deletions and member removals go
 * to the cloud sync API, and reads come from the local store through RogoApp.dao(). Type 0 marks a
 * plain group and type 100 a control group, and the list methods split groups on that type.
 * Results reach the caller's callback asynchronously. After a successful create or update, the
 * group is re-read from the store by the uuid in the cloud reply. Deleting a group first clears
 * members whose device is no longer stored, through the sequential unBoundAll chain.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.share.common.define.IoTDevProtocol;

public class GroupHandlerImpl implements GroupHandler {
private final String TAG = "GroupHandler";
    /**
     * Supplies the app's location id, the cloud sync API and the member bind, update and unbind
     * operations.
     */
    private final RogoSmartAppService service;

    public GroupHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }

    @Override
    public void createGroup(String label, String desc, RequestCallback<IoTGroup> successStatus) {
        // Uses type 0 and the app's current location. Each createGroup overload, and
        // createGroupCtl, ends in the five-argument version.
        createGroup(label, desc, 0, service.getAppLocationIdInternal(), successStatus);
    }

    @Override
    public void createGroup(String label, String desc, String locationId, RequestCallback<IoTGroup> successStatus) {
        createGroup(label, desc, 0, locationId, successStatus);
    }

    @Override
    public void createGroup(String label, String desc, int type, RequestCallback<IoTGroup> successStatus) {
        createGroup(label, desc, type, service.getAppLocationIdInternal(), successStatus);
    }

    @Override
    public void createGroup(String label, String desc, int type, String locationId, final RequestCallback<IoTGroup> successStatus) {
        // No uuid is set here; the uuid read on success comes from the cloud reply.
        RogoGroup rogoGroup = new RogoGroup();
        rogoGroup.setLocationId(locationId);
        rogoGroup.setLabel(label);
        rogoGroup.setDesc(desc);
        rogoGroup.setType(type);
        service.getCloudSyncApi().addGroup(rogoGroup, new RequestHttpCallback<RogoGroup>() {
            @Override
            public void onSuccess(RogoGroup rogoGroup) {
                // The callback gets the copy read from the local store by the reply's uuid, not
                // the reply object, so it sees whatever the store holds at that moment.
                successStatus.onSuccess(get(rogoGroup.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                successStatus.onFailure(errorCode, message);
            }
        });
    }

    @Override
    public void createGroupCtl(String label, RequestCallback<IoTGroup> successStatus) {
        // A control group is a group of type 100 with an empty description, created in the app's
        // current location.
        createGroup(label, "", 100, service.getAppLocationIdInternal(), successStatus);
    }


    @Override
    public void updateGroup(String id, String label, String desc, final RequestCallback<IoTGroup> successStatus) {
        // Only the id, label and description are passed, so an update cannot change a group's type
        // or location.
        service.getCloudSyncApi().updateGroupInfo(id, label, desc, new RequestHttpCallback<RogoGroup>() {
            @Override
            public void onSuccess(RogoGroup rogoGroup) {
                successStatus.onSuccess(get(rogoGroup.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                successStatus.onFailure(errorCode, message);
            }
        });
    }

    @Override
    public IoTGroup get(String id) {
        // Looks up by uuid alone, so it can return a group of any type from any location.
        return RogoApp.dao().getItem(RogoGroup.class, IoTGroup.class, "uuid", id);
    }

    @Override
    public Collection<IoTGroup> getAll() {
        ArrayList<IoTGroup> ioTGroups = new ArrayList<>();
        // types from 100 upward are control groups
        for (IoTGroup ioTGroup : RogoApp.dao().getItems(RogoGroup.class, IoTGroup.class, "locationId", service.getAppLocationIdInternal())) {
            // Example: groups of type 0 and 5 are kept and groups of type 100 and 150 are dropped,
            // so control groups never appear in this list.
            if (ioTGroup.getType() < 100) {
                ioTGroups.add(ioTGroup);
            }
        }
        return ioTGroups;
    }

    @Override
    public Collection<IoTGroup> getGroupRooms() {
        ArrayList<IoTGroup> ioTGroups = new ArrayList<>();
        // Builds a new list from getAll() and drops any group whose type is 100.
        for (IoTGroup ioTGroup : getAll()) {
            if (100 != ioTGroup.getType())
                ioTGroups.add(ioTGroup);
        }
        return ioTGroups;
    }

    @Override
    public Collection<IoTGroup> getGroupCtls() {
        // Unlike getAll(), this selects by type and location together through a combined key,
        // passing type 100 and the current location id.
        return RogoApp.dao().getItems(RogoGroup.class, IoTGroup.class, DaoConst.DAO_GRPTYPE_LOCID, 100, service.getAppLocationIdInternal());
    }

    @Override
    public void delete(String id, final RequestCallback<Boolean> successCallback) {
        // Members are read from the local store, so the outcome depends on what has been synced
        // there.
        final Collection<IoTGroupMember> groupMembers = RogoApp.dao().getItems(RogoGroupMember.class, IoTGroupMember.class, "groupId", id);
        if (groupMembers.isEmpty()) {
            // A group with no stored members is deleted directly, and the callback gets true on
            // success.
            service.getCloudSyncApi().deleteGroup(id, new RequestHttpCallback<RogoGroup>() {
                @Override
                public void onSuccess(RogoGroup rogoGroup) {
                    successCallback.onSuccess(true);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    successCallback.onFailure(errorCode, message);
                }
            });
        } else {
            // Becomes true exactly when at least one member is added to the removal list.
            boolean isHasToRemove = false;
            ArrayList<IoTGroupMember> members = new ArrayList<>();
            // Only members whose device is missing from the local store are collected for removal.
            for (IoTGroupMember member : groupMembers) {
                if (RogoApp.dao().getItem(RogoDevice.class, IoTDevice.class, "uuid", member.getDeviceId()) == null) {
                    isHasToRemove = true;
                    members.add(member);
                }
            }
            if (isHasToRemove) {
                // Removes every collected member, one request at a time. The group is deleted only
                // if every removal succeeded and no member with a local device remains.
                unBoundAll(0, members, new SuccessStatus() {
                    @Override
                    public void onStatus(boolean success) {
                        // Comparing the sizes checks that every member was orphaned. Example: with
                        // 3 members, 2 of them with missing devices, both are removed and 2 != 3.
                        // The call then fails with -99 and the group stays, although the two
                        // removals have already happened.
                        if (success && members.size() == groupMembers.size()) {
                            service.getCloudSyncApi().deleteGroup(id, new RequestHttpCallback<RogoGroup>() {
                                @Override
                                public void onSuccess(RogoGroup rogoGroup) {
                                    successCallback.onSuccess(true);
                                }

                                @Override
                                public void onFailure(int errorCode, String message) {
                                    ILogR.D(TAG,"delete 2 failure");
                                    successCallback.onFailure(errorCode, message);
                                }
                            });
                        } else successCallback.onFailure(-99, "the group still has device(s)");
                    }
                });
            } else successCallback.onFailure(-99, "the group still has device(s)");
        }
    }

    @Override
    public IoTGroupMember getGroupCtlMember(String uuid) {
        return RogoApp.dao().getItem(RogoGroupMember.class, IoTGroupMember.class, "uuid", uuid);
    }

    @Override
    public IoTGroupMember getGroupCtlMember(String deviceId, String groupId) {
        // The store gets the group id first and the device id second, the reverse of this method's
        // parameters, to match the DAO_GROUPID_DEVICEID key.
        return RogoApp.dao().getItem(RogoGroupMember.class, IoTGroupMember.class, DaoConst.DAO_GROUPID_DEVICEID, groupId, deviceId);
    }

    @Override
    public Collection<IoTGroupMember> getGroupCtlMembersByDevice(String deviceId) {
        return RogoApp.dao().getItems(RogoGroupMember.class, IoTGroupMember.class, "deviceId", deviceId);
    }

    @Override
    public Collection<IoTGroupMember> getGroupCtlMembers(String groupId) {
        return RogoApp.dao().getItems(RogoGroupMember.class, IoTGroupMember.class, "groupId", groupId);
    }

    @Override
    public void bindGroupCtlMember(String groupId, String deviceId, int[] elms, final RequestCallback<IoTGroupMember> requestCallback) {
        final RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", deviceId);
        final RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", groupId);

        if (rogoDevice != null && rogoGroup != null) {
            // Devices on the three camera protocols go to service.updateGroupMember and all other
            // protocols to service.bindGroupMember. The two services take their arguments in
            // different orders, but both report through the same success handling.
            if (rogoDevice.getProtocolCtl() == IoTDevProtocol.IpCamera || rogoDevice.getProtocolCtl() == IoTDevProtocol.ThirdPartyFptCam || rogoDevice.getProtocolCtl() == IoTDevProtocol.ThirdPartyCameraEZVIZ) {
                service.updateGroupMember(rogoGroup, rogoDevice, elms, new SuccessStatus() {
                    @Override
                    public void onStatus(boolean success) {
                        ILogR.D("bindGroupCtlMember ","service.updateGroupMember ",success,rogoDevice.getLabel(), Arrays.toString(elms),rogoGroup.getLabel());
                        if (success) {
                            // On success the member is re-read from the store by device and group,
                            // so the callback gets whatever the store holds for that pair.
                            requestCallback.onSuccess(getGroupCtlMember(deviceId, groupId));
                        } else requestCallback.onFailure(-1, "failure by reason unknown");
                    }
                });
            } else {
                service.bindGroupMember(rogoDevice, elms, rogoGroup, new SuccessStatus() {
                    @Override
                    public void onStatus(boolean success) {
                        ILogR.D("bindGroupCtlMember ","service.bindGroupMember ",success,rogoDevice.getLabel(), Arrays.toString(elms),rogoGroup.getLabel());
                        if (success) {
                            requestCallback.onSuccess(getGroupCtlMember(deviceId, groupId));
                        } else requestCallback.onFailure(-1, "failure by reason unknown");
                    }
                });
            }
        } else {
            // Both null checks are logged so the log shows which lookup failed; the callback then
            // gets -1.
            ILogR.D(TAG, "unboundGroupCtlMember failure by reason", "rogoDevice == null", rogoDevice == null, "rogoGroup == null", rogoGroup == null);
            requestCallback.onFailure(-1, "not found group or device in database");
        }
    }

    @Override
    public void unboundGroupCtlMember(String groupId, String deviceId, final SuccessStatus successStatus) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", deviceId);
        RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", groupId);

        if (rogoDevice != null && rogoGroup != null) {
            // The service's status is passed straight through to the caller.
            service.unboundGroupMember(rogoDevice, rogoGroup, new SuccessStatus() {
                @Override
                public void onStatus(boolean success) {
                    successStatus.onStatus(success);
                }
            });
        } else {
            ILogR.D(TAG, "unboundGroupCtlMember failure by reason",
                    "rogoDevice == null", rogoDevice == null,
                    "rogoGroup == null", rogoGroup == null
            );
            // A missing device or group is reported as false without any request being sent.
            successStatus.onStatus(false);
        }


    }


    /**
     * Removes members from index pos onward in the cloud, one at a time. Each success recurses
     * with pos + 1; the first failure reports false and stops, leaving later members in place.
     * Example with 2 members: pos 0, then pos 1, then pos 2 reaches the size and true is reported.
     * An empty list reports true at once. The method is public but not part of GroupHandler, and
     * delete() is its caller here.
     */
    public void unBoundAll(int pos, ArrayList<IoTGroupMember> members, final SuccessStatus successStatus) {
        if (pos >= members.size()) {
            ILogR.D(TAG, "removeLinkedDevice: success ");
            successStatus.onStatus(true);
            return;
        }
        IoTGroupMember mem = members.get(pos);
        // The full stored member entity is fetched by group and device ids, because
        // removeGroupMember takes the entity rather than the ids.
        RogoGroupMember rogoGroupMember = RogoApp.dao().getItem(RogoGroupMember.class, DaoConst.DAO_GROUPID_DEVICEID, mem.getGroupId(), mem.getDeviceId());
        service.getCloudSyncApi().removeGroupMember(rogoGroupMember, new RequestHttpCallback<RogoGroupMember>() {
            @Override
            public void onSuccess(RogoGroupMember rogoGroupMember) {
                unBoundAll(pos + 1, members, successStatus);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                successStatus.onStatus(false);
            }
        });

    }

    @Override
    public Collection<IoTGroup> getCtlGroupByDevice(String deviceId) {
        // Groups are collected from the device's member rows regardless of group type. A member
        // whose group isn't stored is skipped, and a null member collection yields an empty list.
        Collection<IoTGroupMember> members=getGroupCtlMembersByDevice(deviceId);
        ArrayList<IoTGroup> groups=new ArrayList<>();
        if(members!=null)
            for (IoTGroupMember member:members){
                IoTGroup group=get(member.getGroupId());
                if(group!=null)
                    groups.add(group);
            }
        return groups;
    }

}
