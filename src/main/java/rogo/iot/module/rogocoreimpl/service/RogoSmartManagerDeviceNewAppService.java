/*
 * Coordinates changes to groups, smart rules, schedules, triggers, firmware and device membership
 * between the cloud sync API and devices reached over MQTT. Every device message is built on one
 * shared IoTMsgBlockBuilder inside synchronized (object), and the sender id is stamped once in
 * run, so run must have executed before messages carry the app id. Acknowledged requests take a
 * tid from getTid, write it into the message header, register an AckStatusCallback or
 * AckMsgCallback under that tid with enqueueAckStatus, and only then send the payload. Group and
 * element-binding flows ask the device first and update the cloud after a success reply. Smart
 * commands, triggers, schedules and device onboarding write to the cloud first and then sync the
 * device, sometimes deleting the cloud record again when the device refuses. Results reach callers
 * only through the SuccessStatus, RequestCallback or RequestHttpCallback passed in.
 */
package rogo.iot.module.rogocoreimpl.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocoreimpl.api.firmware.ApiGetFirmwareVersion;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyFirmwareInfoAck;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;
import rogo.iot.module.rogocoreimpl.entity.RogoScheduleCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Declared abstract, so it runs only as part of a subclass; it relies on inherited helpers such as
 * getTid, enqueueAckStatus, getCloudSyncApi and the execute and publish methods for all transport
 * work.
 */
public abstract class RogoSmartManagerDeviceNewAppService extends RogoSmartManageDeviceAppService {

    /**
     * Log tag passed as the first argument to most ILogR calls here; a few calls pass their own
     * first string instead.
     */
    private final String TAG = "RogoSmartManagerDeviceNewService";
    /**
     * Reused for every message this class sends, from request methods and from cloud and ack
     * callbacks alike, so it must only be touched inside synchronized (object); its sender is
     * assigned once in run rather than per message.
     */
    private final IoTMsgBlockBuilder msgBlockBuilder = new IoTMsgBlockBuilder();
    /**
     * Lock that serialises every use of the shared builder, from initMsg to build.
     */
    private final Object object = new Object();

    /**
     * Only logs; the builder's sender is not set until run is called.
     */
    public RogoSmartManagerDeviceNewAppService() {

        ILogR.D(TAG, "onCreate");

    }

    /**
     * The base run goes first, then the app id from getAppId is set as sender on the shared
     * builder, once for all later messages.
     */
    @Override
    public void run() {
        super.run();

        msgBlockBuilder.setSender(getAppId());

    }

    /**
     * Moves a device into rogoGroup on the device side and, once the device acks, writes the label
     * and the new group to the cloud with updateDeviceInfo. successStatus gets false when the
     * device is already in that group, on a failure reply, on timeout, or when the cloud call
     * fails. It gets true only after both the device reply and the cloud update succeed. Retry
     * statuses are ignored, so nothing is resent from here.
     */
    public void updateLabelAndBindGroup(RogoDevice rogoDevice, String label, RogoGroup rogoGroup, SuccessStatus successStatus) {
        ILogR.D(TAG, "bindGroup", getJson().toJson(rogoDevice));
        // Only index 1 of the caching info is used below, as the target passed to
        // executeDeviceEidCmdMqttPriority.
        int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice);
        // Taken before the lock; the same tid goes into the message header and is the key used by
        // enqueueAckStatus, which is how the reply is matched to the callback below.
        int tid = getTid();

        byte[] payload;
        synchronized (object) {
            // The header is a SET_ACK in the DEVICE section with DEVICE___BIND_GRP, followed by
            // the device Eid with the target group's element id and the mesh device key.
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___BIND_GRP, tid)
                    .addBlockEidGrp(rogoDevice.getEid(), rogoGroup.getElementId())
                    .addBlockMeshDevKey(rogoDevice.getExtraInfo().getMdkey())
                    .build();

            // A device whose groupId already equals the target uuid gets false with nothing sent
            // and no ack registered; the return leaves the synchronized block, which releases the
            // lock.
            if (rogoGroup.getUuid().equals(rogoDevice.getGroupId())) {
                successStatus.onStatus(false);
                return;
            }

            // Resolves the group the device currently belongs to; it is null when the groupId
            // matches no stored group, and then no old element id is written.
            RogoGroup oldGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", rogoDevice.getGroupId());
            if (oldGroup != null) {
                // Appends the previous group's element id as command data. Example: leaving group
                // A with element id 5 for group B with element id 9 gives the Eid/9 block plus
                // command data 5.
                msgBlockBuilder.writeMsgCmdData(oldGroup.getElementId());
            }
            // The payload is taken while still holding the lock so no other thread can
            // reinitialise the builder in between.
            payload = msgBlockBuilder.build();
        }

        // The in-memory device points at the new group before any reply arrives and is not put
        // back on failure or timeout; the cloud update below reads the group id from this field.
        rogoDevice.setGroupId(rogoGroup.getUuid());



        // Registered before the send at the end of the method so that a quick reply finds a
        // callback waiting under this tid.
        enqueueAckStatus(tid, new AckStatusCallback(5000, 0, true) {

            @Override
            public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                // Timeout and failure replies end the flow with false; only a success reply
                // continues to the cloud, and Retry is a no-op.
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        successStatus.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        // Sends the label and the new group id with null for the remaining field;
                        // the cloud result, not the device reply, decides the final status.
                        getCloudSyncApi().updateDeviceInfo(rogoDevice.getUuid(), label, null, rogoDevice.getGroupId(), new RequestHttpCallback<RogoDevice>(){

                            @Override
                            public void onSuccess(RogoDevice data) {
                                successStatus.onStatus(true);
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                successStatus.onStatus(false);
                            }
                        });
                        break;
                    case Retry:
                        break;
                }
            }
        });

        // Sent to cachingInfo[1] with the priority flag true, after the ack callback is already
        // registered.
        executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, true);
    }

    /**
     * Same device-first flow as updateLabelAndBindGroup but without a label: after a success reply
     * only the group is written to the cloud through updateDeviceGroup. successStatus is false for
     * the same-group case, failure replies, timeouts and cloud errors, and true only when the
     * cloud accepts the new group.
     */
    public void bindGroup(RogoDevice rogoDevice, RogoGroup rogoGroup, SuccessStatus successStatus) {
        ILogR.D(TAG, "bindGroup", getJson().toJson(rogoDevice));
        int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice);
        int tid = getTid();

        byte[] payload;
        synchronized (object) {
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___BIND_GRP, tid)
                    .addBlockEidGrp(rogoDevice.getEid(), rogoGroup.getElementId())
                    .addBlockMeshDevKey(rogoDevice.getExtraInfo().getMdkey())
                    .build();

                

            // Equal uuids mean the device is already bound; false is reported and nothing is sent.
            if (rogoGroup.getUuid().equals(rogoDevice.getGroupId())) {
                successStatus.onStatus(false);
                return;
            }

            // Null for an unknown or absent current group, which leaves the message without the
            // old element id.
            RogoGroup oldGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", rogoDevice.getGroupId());
            if (oldGroup != null) {
                msgBlockBuilder.writeMsgCmdData(oldGroup.getElementId());
            }
            payload = msgBlockBuilder.build();
        }

        // Set before the ack so that rogoDevice.getGroupId() in the success branch returns the new
        // uuid; it stays set even if the device refuses.
        rogoDevice.setGroupId(rogoGroup.getUuid());

        enqueueAckStatus(tid, new AckStatusCallback(5000, 0, true) {

            @Override
            public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        successStatus.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        // rogoDevice.getGroupId() here is the new group's uuid assigned before the
                        // send.
                        getCloudSyncApi().updateDeviceGroup(rogoDevice.getUuid(), rogoDevice.getGroupId(), new RequestHttpCallback<RogoDevice>(){

                            @Override
                            public void onSuccess(RogoDevice data) {
                                successStatus.onStatus(true);
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                successStatus.onStatus(false);
                            }
                        });
                        break;
                    case Retry:
                        break;
                }
            }
        });

        executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, true);
    }

    /**
     * Binds only the listed element ids of a device to rogoGroup with DEVICE___BIND_GRP_ELMS, then
     * records the element list in the cloud group member entry. Unlike bindGroup it never changes
     * the device's own groupId and has no same-group check, so binding the same elements again
     * sends the message again.
     */
    public void bindGroupMember(RogoDevice rogoDevice, int[] elms, RogoGroup rogoGroup, SuccessStatus successStatus) {
        ILogR.D(TAG, "bindGroupCtlMember", "elms", Arrays.toString(elms));

        // A null or empty element list fails at once, with no message and no ack registration.
        if(elms == null || elms.length == 0) {
            successStatus.onStatus(false);
            return;
        }

        int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice);
        ILogR.D(TAG, "cachingInfo ", Arrays.toString(cachingInfo));
        int tid = getTid();
        byte[] payload;
        synchronized (object) {
            // Builds the Eid with the group element id, the element list and the mesh device key
            // in one chain, all inside the lock.
            payload = msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___BIND_GRP_ELMS, tid)
                    .addBlockEidGrp(rogoDevice.getEid(), rogoGroup.getElementId())
                    .addBlockElms(elms)
                    .addBlockMeshDevKey(rogoDevice.getExtraInfo().getMdkey())
                    .build();
        }

        enqueueAckStatus(tid, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        successStatus.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        // On success the final result comes from updateGroupMember, which reports
                        // the outcome of the cloud write.
                        updateGroupMember(rogoGroup, rogoDevice, elms, successStatus);
                        break;
                    case Retry:
                        break;
                }
            }
        });
        // Logged as hex after the callback is registered and before sending, to show the exact
        // bytes.
        ILogR.D(TAG, "bindGroupMember: ", ByteUtil.bytesToHex(payload));

        executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, true);
    }

    /**
     * Writes the element list of a device within a group to the cloud. The member record is found
     * by group uuid and device uuid through DAO_GROUPID_DEVICEID, and a new one is created from
     * the two uuids when none exists. successStatus mirrors the cloud result. It sends nothing to
     * the device, so bindGroupMember calls it only after the device has acked.
     */
    public void updateGroupMember(RogoGroup rogoGroup, RogoDevice rogoDevice, int[] elms, SuccessStatus successStatus) {
        RogoGroupMember rogoGroupMember = RogoApp.dao().getItem(RogoGroupMember.class, DaoConst.DAO_GROUPID_DEVICEID, rogoGroup.getUuid(), rogoDevice.getUuid());

        if (rogoGroupMember == null) {
            rogoGroupMember = new RogoGroupMember(rogoGroup.getUuid(), rogoDevice.getUuid());
        }

        // Replaces any previous element list on the record rather than merging: a record holding
        // [1, 2] updated with [3] is sent as [3].
        rogoGroupMember.setElms(elms);
        getCloudSyncApi().updateGroupMember(rogoGroupMember, new RequestHttpCallback<RogoGroupMember>() {
            @Override
            public void onSuccess(RogoGroupMember data) {
                successStatus.onStatus(true);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                ILogR.D(TAG, statusCode, message);
                successStatus.onStatus(false);
            }
        });
    }

    /**
     * Removes a device from rogoGroup with DEVICE___UNBOUND_GRP and, after a success reply,
     * deletes the group member record from the cloud if one is stored locally. Failure replies and
     * timeouts report false; Retry is ignored.
     */
    public void unboundGroupMember(RogoDevice rogoDevice, RogoGroup rogoGroup, SuccessStatus successStatus) {
        ILogR.D(TAG, "unboundGroupMember");
        int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice);

        int tid = getTid();
        byte[] payload;
        synchronized (object) {
            // The first command value is 1 only for a group whose type is 100 and 0 for every
            // other type, and the second value is always 0: type 100 gives (1, 0), type 3 gives
            // (0, 0).
            payload = msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___UNBOUND_GRP, tid)
                    .writeMsgCmdData((rogoGroup.getType() == 100) ? 1 : 0, 0)
                    .addBlockEidGrp(rogoDevice.getEid(), rogoGroup.getElementId())
                    .addBlockMeshDevKey(rogoDevice.getExtraInfo().getMdkey())
                    .build();
        }

        enqueueAckStatus(tid, new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        successStatus.onStatus(false);
                        break;
                    case RepliedStatusSuccess:
                        // Looked up only after the device agrees, so a refused unbind leaves the
                        // cloud record untouched.
                        RogoGroupMember rogoGroupMember = RogoApp.dao().getItem(RogoGroupMember.class, DaoConst.DAO_GROUPID_DEVICEID, rogoGroup.getUuid(), rogoDevice.getUuid());
                        if (rogoGroupMember != null) {
                            getCloudSyncApi().removeGroupMember(rogoGroupMember, new RequestHttpCallback<RogoGroupMember>(){

                                @Override
                                public void onSuccess(RogoGroupMember data) {
                                    successStatus.onStatus(true);
                                }

                                @Override
                                public void onFailure(int statusCode, String message) {
                                    successStatus.onStatus(false);
                                }
                            });
                        } else {
                            // No local member record means there is nothing to remove in the
                            // cloud, so the unbind counts as done.
                            successStatus.onStatus(true);
                        }
                        break;
                    case Retry:
                        break;
                }
            }
        });

        executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, true);
    }

    /**
     * Returns true as soon as a stored smart with this uuid is found and activation is started;
     * the activation's own outcome is not reported. Unknown ids return false with nothing sent.
     */
    @Override
    public boolean onCliActiveSmart(String smartId) {
        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartId);
        ILogR.D(TAG, "onCliActiveSmart", smartId, "found smart", rogoSmart != null);
        if(rogoSmart != null) {
            activeSmart(rogoSmart);
            return true;
        }
        return false;
    }

    /**
     * Sends SMART___ACTIVE_BY_USER for the smart's Smid to the fixed target 49152 and also
     * activates it on the local device IoT when getDevIoT returns one. Type 2 smarts with a
     * subtype above 1 are skipped; all others are sent. No ack callback is registered, so no reply
     * is waited for.
     */
    public void activeSmart(RogoSmart rogoSmart) {
        synchronized (object) {
            switch (rogoSmart.getType()) {
                // Case 2 falls through into default unless the subtype is above 1: type 2 subtype
                // 3 breaks and sends nothing, type 2 subtype 1 falls through and sends, and type 5
                // goes straight to default.
                case 2:
                    if (rogoSmart.getSubType() > 1) {
                        break;
                    }
                default:
                int tid = getTid();
                msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___ACTIVE_BY_USER, tid)
                        .addBlockSmid(rogoSmart.getSmid());
                // The whole send, including the local activation below, happens while holding the
                // builder lock.
                executeGroupCmd(49152, msgBlockBuilder.build());

                // getDevIoT can return null, in which case only the network message is sent; the
                // two null arguments are passed as they stand.
                if (IoTServiceDevice.getDevIoT() != null) {
                    IoTServiceDevice.getDevIoT().activeSmart(rogoSmart.getSmid(), null, null);
                }
            }
        }
    }

    /**
     * Asks the target 49152 to check the sync state of a smart with SMART___CHECK_SYNC; a null
     * smart is ignored, and no reply is awaited here.
     */
    public void requestCheckSync(RogoSmart rogoSmart) {
        if (rogoSmart != null) {
            synchronized (object) {
                int tid = getTid();
                msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___CHECK_SYNC, tid)
                        .addBlockSmid(rogoSmart.getSmid());
                executeGroupCmd(49152, msgBlockBuilder.build());
            }
        }
    }

    /**
     * Announces removal of a smart to the target 49152 and deletes it from the cloud. While MQTT
     * is not ready the call reschedules itself every 5000 ms through the platform handler, with no
     * cap on attempts and no callback until it gets through. An unknown smart id fails with -1.
     */
    public void removeSmart(String smartId, RequestCallback<Boolean> requestCallback) {
        if (isMqttReady()) {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartId);
            if (rogoSmart != null) {
                synchronized (object) {
                    // SET_UNACK is used, and the announce goes out at high priority before the
                    // cloud delete starts, so devices are told even if the cloud delete then
                    // fails.
                    msgBlockBuilder.initMsg(IoTMsgCmdType.SET_UNACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___REMOVE_ANNOUNCE, getTid())
                            .addBlockSmid(rogoSmart.getSmid());
                    executeGroupCmdHightPriority(49152, msgBlockBuilder.build());
                }
                getCloudSyncApi().deleteSmart(rogoSmart, new RequestHttpCallback<RogoSmart>() {
                    @Override
                    public void onSuccess(RogoSmart data) {
                        // The success callback is invoked while holding the builder lock; Java
                        // monitors are reentrant, so callback code on this thread can still build
                        // messages.
                        synchronized (object) {
                            requestCallback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        requestCallback.onFailure(statusCode, message);
                    }
                });
            } else {
                requestCallback.onFailure(-1, "Not found smart id");
            }
        } else {
            // The lambda captures the same arguments, so the delayed call repeats the whole check,
            // lookup and send once MQTT is ready.
            IoTPlatform.facRunnableHandler().postDelayed(() -> removeSmart(smartId, requestCallback), 5000);
        }
    }

    /**
     * Saves a smart command in the cloud, then pushes it to the target device and reconciles the
     * cfm counter with the device's reply. Only commands whose target is 1 are accepted; any other
     * target fails with code 30 before anything is written. After cfm is increased, the cloud call
     * is addSmartCmd for a command without uuid and updateSmartCmd otherwise.
     */
    public void bindSmartCmd(RogoSmart rogoSmart, RogoSmartCmd bindSmartCmd, RequestCallback<RogoSmartCmd> requestCallback) {
        ILogR.D(TAG, "bindSmartCmd");
        if (bindSmartCmd.getTarget() != 1) {
            requestCallback.onFailure(30, "does not support bind cmd to group or location");
            return;
        }

        RequestHttpCallback<RogoSmartCmd> requestHttpCallback = new RequestHttpCallback<RogoSmartCmd>() {

            @Override
            public void onSuccess(RogoSmartCmd rogoSmartCmd) {
                // The command returned by the cloud names the device through getTargetId; when
                // that device is not stored locally, the cloud save alone counts as success.
                RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoSmartCmd.getTargetId());
                if (rogoDevice != null) {
                    int protocol = rogoDevice.getProtocolCtl();
                    int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice.getUuid());
                    // Device sync needs both a caching info entry and a positive protocolCtl;
                    // without them the command stays cloud-only and success is reported.
                    if (cachingInfo != null && protocol > 0) {
                        // sync to device
                        syncSmartCmdToDevice(cachingInfo, rogoSmartCmd, rogoSmart.getSmid(), new AckStatusCallback(4000, 1, true) {
                            @Override
                            public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                                ILogR.D(TAG, "bindSmartCmd", status, replyStatus);
                                switch (status) {
                                    case RepliedStatusSuccess:
                                        // The device's reply status is taken as the confirmed cfm.
                                        // Example: cfm 3 sent and reply 3 means no second cloud
                                        // call; reply 4 sets cfm to 4 and calls updateSmartCmd.
                                        if (rogoSmartCmd.getCfm() != replyStatus) {
                                            rogoSmartCmd.setCfm(replyStatus);
                                            getCloudSyncApi().updateSmartCmd(rogoSmartCmd, new RequestHttpCallback<RogoSmartCmd>() {
                                                @Override
                                                public void onSuccess(RogoSmartCmd data) {
                                                    requestCallback.onSuccess(data);
                                                }

                                                @Override
                                                public void onFailure(int statusCode, String message) {
                                                    // A failed cfm update still reports success, handing
                                                    // back the locally updated command.
                                                    requestCallback.onSuccess(rogoSmartCmd);
                                                }
                                            });
                                        } else {
                                            requestCallback.onSuccess(rogoSmartCmd);
                                        }
                                        break;
                                    case Retry:
                                        // Retry resends the payload held by the callback via
                                        // getPayload, with the priority flag false.
                                        executeDeviceEidCmdMqttPriority(cachingInfo[1], getPayload(), false);
                                        break;
                                    case RepliedStatusFailure:
                                        // A refusal removes the command from the cloud; the caller
                                        // then gets the device reply status, or the cloud error if
                                        // that removal fails.
                                        getCloudSyncApi().removeSmartCmd(rogoSmartCmd, new RequestHttpCallback<RogoSmartCmd>() {
                                            @Override
                                            public void onSuccess(RogoSmartCmd data) {
                                                requestCallback.onFailure(replyStatus, "Reply failure");
                                            }

                                            @Override
                                            public void onFailure(int statusCode, String message) {
                                                requestCallback.onFailure(statusCode, message);
                                            }
                                        });
                                        break;
                                    case Timeout:
                                        // A timeout is reported as success; the command stays
                                        // saved in the cloud although the device did not answer.
                                        requestCallback.onSuccess(rogoSmartCmd);
                                        break;
                                }
                            }
                        });
                    } else {
                        requestCallback.onSuccess(rogoSmartCmd);
                    }
                } else {
                    requestCallback.onSuccess(rogoSmartCmd);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                requestCallback.onFailure(statusCode, message);
            }
        };

        // cfm is increased before the cloud write, so the value saved and then synced is ahead of
        // the previous one.
        bindSmartCmd.increaseCfm();
        // A null uuid marks a command not yet stored in the cloud.
        if (bindSmartCmd.getUuid() == null) {
            getCloudSyncApi().addSmartCmd(bindSmartCmd, requestHttpCallback);
        } else {
            getCloudSyncApi().updateSmartCmd(bindSmartCmd, requestHttpCallback);
        }
    }

    /**
     * Tells the target device to drop the smart's command and then removes the command from the
     * cloud. A null smart fails with code 1 and an unknown target device with code 10, both before
     * anything is sent. Both success and failure replies lead to the cloud removal; only a
     * timeout, reported as code 20, leaves the cloud record in place.
     */
    public void unboundSmartCmd(RogoSmart rogoSmart, RogoSmartCmd removeSmartCmd, RequestCallback<RogoSmartCmd> requestCallback) {
        if(rogoSmart == null) {
            requestCallback.onFailure(1, "unboundSmartTrigger failure by smart is null");
            return;
        }

        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", removeSmartCmd.getTargetId());
        if (rogoDevice == null) {
            requestCallback.onFailure(10, "not found this device on this smart cmd");
            return;
        }
        int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice.getUuid());
        syncSmartCmdRemovedToDevice(cachingInfo, rogoSmart.getSmid(), new AckStatusCallback(4000, 1, true) {
            @Override
            public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                ILogR.D(TAG, "unboundSmartCmd", status, replyStatus);
                switch (status) {
                    case RepliedStatusSuccess:
                    case RepliedStatusFailure:
                        getCloudSyncApi().removeSmartCmd(removeSmartCmd, new RequestHttpCallback<RogoSmartCmd>() {
                            @Override
                            public void onSuccess(RogoSmartCmd data) {
                                ILogR.D(TAG, "remove smartcmd by replied status", status);
                                requestCallback.onSuccess(removeSmartCmd);
                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                requestCallback.onFailure(statusCode, message);
                            }
                        });
                        break;
                    case Retry:
                        // Retry resends the stored payload with the priority flag false.
                        executeDeviceEidCmdMqttPriority(cachingInfo[1], getPayload(), false);
                        break;
                    case Timeout:
                        requestCallback.onFailure(20, status.name());
                        break;
                }
            }
        });
    }

    /**
     * Creates a schedule for a smart that carries device commands, saves it to the cloud, then
     * binds the commands to one device and announces the schedule. The schedule is owned by the
     * smart with owner type 11, mode 0, time and weekdays set through the UTC0 setters, and the
     * partner id. If the device refuses or does not answer, the schedule is deleted from the cloud
     * again and the caller gets -1. Success is reported only after the device accepts the
     * commands.
     */
    public void bindSmartDeviceSchedule(RogoSmart rogoSmart, int timeSchedule, int[] daySchedules, String deviceId, HashMap<Integer, int[]> cmds, RequestHttpCallback<RogoSmartSchedule> requestCallback) {

        RogoSmartSchedule rogoSmartSchedule = new RogoSmartSchedule();
        rogoSmartSchedule.setOwnerId(rogoSmart.getUuid());
        rogoSmartSchedule.setOwnerType(11);
        rogoSmartSchedule.setTimeToUtc0(timeSchedule);
        rogoSmartSchedule.setWeekdaysToUtc0(timeSchedule, daySchedules);
        rogoSmartSchedule.setMode(0);
        // cmds maps an element key to its attribute values; the same map is stored in the schedule
        // and encoded into the device message.
        rogoSmartSchedule.setCmd(new RogoScheduleCmd(rogoSmart.getSmid(), cmds));
        rogoSmartSchedule.setPartner(getParnerId());
        rogoSmartSchedule.setTimeToUtc0(timeSchedule);
        getCloudSyncApi().addSmartSchedule(rogoSmartSchedule, new RequestHttpCallback<RogoSmartSchedule>() {
            // The onSuccess parameter shadows the local schedule, so from here on
            // rogoSmartSchedule is the cloud's returned copy, whose uuid is used in the announce
            // and in the rollback.
            @Override
            public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {
                // Caching info for deviceId supplies all four values, indexes 0 to 3, used in the
                // bind block.
                int[] cachingInfo = RogoApp.getCachingInfo(deviceId);

                synchronized (object) {
                    int tid = getTid();
                    // Caching info values go to the block's parameters in the order 0, 1, 3, 2,
                    // and cmds.size() is given as the command count.
                    msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___BIND_CMD, tid)
                            .addBlockSmidEidRooteidPrtcFilterCmdsize(rogoSmart.getSmid(), cachingInfo[0], cachingInfo[1], cachingInfo[3], cachingInfo[2], cmds.size());
                    // Each entry becomes one block laid out as the attribute values, two zeros,
                    // then the element key. Example: key 2 with values {1, 100} gives {1, 100, 0,
                    // 0, 2}, an array of length 5.
                    for (Map.Entry<Integer, int[]> entry : cmds.entrySet()) {

                        int[] attrValue = entry.getValue();
                        // The three extra slots hold the two zeros and the key after the copied
                        // values.
                        int[] elmCmd = new int[attrValue.length + 3];
                        int i = 0;
                        for (int value : attrValue) {
                            elmCmd[i] = value;
                            i++;
                        }
                        elmCmd[i++] = 0;
                        elmCmd[i++] = 0;
                        elmCmd[i] = entry.getKey();

                        msgBlockBuilder.addBlockAttrValueReverseDelayElm(elmCmd);
                    }
                    byte[] payload = msgBlockBuilder.build();
                    // This callback uses the one-argument constructor and has no Retry case, so a
                    // Retry status does nothing here.
                    enqueueAckStatus(tid, new AckStatusCallback(15000) {

                        @Override
                        public void onStatus(int ackId, IoTAckStatus status, int replyStatus) {
                            switch (status) {
                                case RepliedStatusSuccess:
                                    removeAckCallback(ackId);
                                    ILogR.D(TAG, "bindSmartDeviceSchedule: with reply success ");
                                    // The announce takes the lock again for its own use of the
                                    // shared builder; it carries the Smid as command data, the
                                    // schedule uuid and its app time and weekdays, and goes to
                                    // cachingInfo[1] rather than to 49152.
                                    synchronized (object) {
                                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___SCHEDULE_UPDATE_ANNOUNCE, getTid());
                                        msgBlockBuilder.writeMsgCmdData(rogoSmart.getSmid());
                                        msgBlockBuilder.addBlockUuidV4(rogoSmartSchedule.getUuid());
                                        msgBlockBuilder.addBlockTimeScheduleDayWeek(rogoSmartSchedule.getAppTime(), rogoSmartSchedule.getAppWeekdays());
                                        executeGroupCmdHightPriority(cachingInfo[1], msgBlockBuilder.build());
                                    }
                                    requestCallback.onSuccess(rogoSmartSchedule);
                                    break;
                                case RepliedStatusFailure:
                                case Timeout:
                                    ILogR.D(TAG, "bindSmartDeviceSchedule: with reply", status);
                                    // The rollback result does not change the outcome: whether the
                                    // cloud delete succeeds or not, the caller gets -1 with the
                                    // same message.
                                    getCloudSyncApi().removeSmartSchedule(rogoSmartSchedule.getUuid(), new RequestHttpCallback<RogoSmartSchedule>() {
                                        @Override
                                        public void onSuccess(RogoSmartSchedule data) {
                                            requestCallback.onFailure(-1, "device not response or response failure");
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String message) {
                                            requestCallback.onFailure(-1, "device not response or response failure");
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                    ILogR.D(TAG, "syncSmartCmdToDevice: ", ByteUtil.bytesToHex(payload));
                    // Everything from building the bind message to this send runs inside the lock;
                    // the priority flag is false.
                    executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, false);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                requestCallback.onFailure(statusCode, message);
            }
        });
    }

    /**
     * Saves a schedule for a smart with no device commands, then announces it to the target 49152
     * at high priority. The announce is not acknowledged here, so success is reported as soon as
     * the cloud save succeeds and the message is queued; a cloud failure is passed through
     * unchanged.
     */
    public void bindSmartSchedule(RogoSmart rogoSmart, int timeSchedule, int[] daySchedules, RequestHttpCallback<RogoSmartSchedule> requestCallback) {
        RogoSmartSchedule rogoSmartSchedule = new RogoSmartSchedule();
        rogoSmartSchedule.setOwnerId(rogoSmart.getUuid());
        rogoSmartSchedule.setOwnerType(11);
        rogoSmartSchedule.setTimeToUtc0(timeSchedule);
        rogoSmartSchedule.setWeekdaysToUtc0(timeSchedule, daySchedules);
        rogoSmartSchedule.setMode(0);
        rogoSmartSchedule.setCmd(new RogoScheduleCmd(rogoSmart.getSmid()));
        rogoSmartSchedule.setPartner(getParnerId());

        getCloudSyncApi().addSmartSchedule(rogoSmartSchedule, new RequestHttpCallback<RogoSmartSchedule>() {
            // The onSuccess parameter shadows the local schedule, so the announce uses the cloud's
            // returned copy and its uuid.
            @Override
            public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {
                synchronized (object) {
                    msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___SCHEDULE_UPDATE_ANNOUNCE, getTid());
                    msgBlockBuilder.writeMsgCmdData(rogoSmart.getSmid());
                    msgBlockBuilder.addBlockUuidV4(rogoSmartSchedule.getUuid());
                    msgBlockBuilder.addBlockTimeScheduleDayWeek(rogoSmartSchedule.getAppTime(), rogoSmartSchedule.getAppWeekdays());
                    executeGroupCmdHightPriority(49152, msgBlockBuilder.build());
                    // The caller is notified while the builder lock is still held.
                    requestCallback.onSuccess(rogoSmartSchedule);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                requestCallback.onFailure(statusCode, message);
            }
        });
    }

    /**
     * Updates an existing schedule in the cloud and, on success, re-announces it to 49152 with the
     * same SCHEDULE_UPDATE_ANNOUNCE layout as bindSmartSchedule. rogoSmart supplies only the Smid,
     * and the announced values come from the cloud's returned schedule, not from the argument.
     */
    public void reboundSmartSchedule(RogoSmart rogoSmart, RogoSmartSchedule rogoSmartSchedule, RequestHttpCallback<RogoSmartSchedule> requestCallback) {
        getCloudSyncApi().updateSmartSchedule(rogoSmartSchedule, new RequestHttpCallback<RogoSmartSchedule>() {
            @Override
            public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {
                synchronized (object) {
                    msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___SCHEDULE_UPDATE_ANNOUNCE, getTid());
                    msgBlockBuilder.writeMsgCmdData(rogoSmart.getSmid());
                    msgBlockBuilder.addBlockUuidV4(rogoSmartSchedule.getUuid());
                    msgBlockBuilder.addBlockTimeScheduleDayWeek(rogoSmartSchedule.getAppTime(), rogoSmartSchedule.getAppWeekdays());
                    executeGroupCmdHightPriority(49152, msgBlockBuilder.build());
                    requestCallback.onSuccess(rogoSmartSchedule);
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                requestCallback.onFailure(statusCode, message);
            }
        });
    }

    /**
     * Deletes a schedule from the cloud by id and then announces the removal. The owning smart is
     * found through the returned schedule's owner id; when no such smart is stored, no announce is
     * sent but the caller still gets success with the returned data.
     */
    public void unboundSmartSchedule(String smartScheduleId, RequestHttpCallback<RogoSmartSchedule> requestCallback) {
        getCloudSyncApi().removeSmartSchedule(smartScheduleId, new RequestHttpCallback<RogoSmartSchedule>() {
            @Override
            public void onSuccess(RogoSmartSchedule data) {
                RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", data.getOwnerId());
                if(rogoSmart != null) {
                    synchronized (object) {
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___SCHEDULE_REMOVE_ANNOUNCE, getTid());
                        msgBlockBuilder.writeMsgCmdData(rogoSmart.getSmid());
                        // The removal announce carries the Smid as command data, the schedule
                        // uuid, and the app time and weekdays of the deleted schedule.
                        msgBlockBuilder.addBlockUuidV4(data.getUuid());
                        if(data != null) {
                            msgBlockBuilder.addBlockTimeScheduleDayWeek(data.getAppTime(), data.getAppWeekdays());
                        }
                        executeGroupCmdHightPriority(49152, msgBlockBuilder.build());
                    }
                }
                requestCallback.onSuccess(data);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                requestCallback.onFailure(statusCode, message);
            }
        });
    }

    /**
     * Saves a trigger to the cloud, then syncs it to the device named by the trigger's devId. A
     * device missing from the local store fails with -1 before anything is written. A success
     * reply whose status differs from cfm updates the trigger in the cloud and lets that update
     * answer the caller. A failure reply gives -1 with the status name and keeps the cloud record;
     * a timeout counts as success.
     */
    public void bindSmartTrigger(RogoSmart rogoSmart, RogoSmartTrigger smartTrigger, RogoSmartTrigger smartTriggerOther, RequestHttpCallback<RogoSmartTrigger> requestCallback) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", smartTrigger.getDevId());

        if (rogoDevice != null) {
            // cfm is increased before the cloud write, as in bindSmartCmd.
            smartTrigger.increaseCfm();
            RequestHttpCallback<RogoSmartTrigger> requestHttpCallback = new RequestHttpCallback<RogoSmartTrigger>() {

                @Override
                public void onSuccess(RogoSmartTrigger rogoTrigger) {
                    ILogR.D(TAG, "create smart trigger to cloud success");
                    // sync to device
                    int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice);
                    // Caching info is read after the cloud save, for the device found before it,
                    // and syncTriggerToDevice also receives smartTriggerOther.
                    syncTriggerToDevice(cachingInfo, rogoSmart, rogoTrigger, smartTriggerOther, new AckStatusCallback(4000, 1, true) {
                        @Override
                        public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                            ILogR.D(TAG, "bindSmartTriggerInternal", status, replyStatus);
                            switch (status) {
                                case RepliedStatusSuccess:
                                    // Example: reply 2 when cfm is 2 reports success at once;
                                    // reply 5 sets cfm to 5, and the caller's callback receives
                                    // the result of updateSmartTrigger.
                                    if (rogoTrigger.getCfm() != replyStatus) {
                                        rogoTrigger.setCfm(replyStatus);
                                        getCloudSyncApi().updateSmartTrigger(rogoTrigger, requestCallback);
                                    } else {
                                        requestCallback.onSuccess(rogoTrigger);
                                    }
                                    break;
                                case Retry:
                                    // Unlike the smart command flows, the trigger retry resends
                                    // with the priority flag true.
                                    executeDeviceEidCmdMqttPriority(cachingInfo[1], getPayload(), true);
                                    break;
                                case RepliedStatusFailure:
                                    // The trigger stays in the cloud after a refusal, whereas
                                    // bindSmartCmd removes the command.
                                    requestCallback.onFailure(-1, status.name());
                                    break;
                                case Timeout:
                                    requestCallback.onSuccess(rogoTrigger);
                                    break;
                            }

                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    ILogR.D(TAG, "bindSmartTrigger failure", statusCode, message);
                    requestCallback.onFailure(statusCode, message);
                }
            };

            // A null uuid selects addSmartTrigger; any other value updates the existing trigger.
            if (smartTrigger.getUuid() == null) {
                getCloudSyncApi().addSmartTrigger(smartTrigger, requestHttpCallback);
            } else {
                getCloudSyncApi().updateSmartTrigger(smartTrigger, requestHttpCallback);
            }
        } else {
            requestCallback.onFailure(-1, "trigger not found device in database");
        }
    }

    /**
     * Tells the device to drop the smart's trigger and removes the cloud trigger after a success
     * reply. A null smart fails with code 1 and an unknown device with code 10 before anything is
     * sent; a timeout fails with code 20 and keeps the cloud trigger.
     */
    public void unboundSmartTrigger(RogoSmart rogoSmart, RogoSmartTrigger smartTrigger, RequestCallback<RogoSmartTrigger> requestCallback) {
        if(rogoSmart == null) {
            requestCallback.onFailure(1, "unboundSmartTrigger failure by smart is null");
            return;
        }

        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", smartTrigger.getDevId());

        if (rogoDevice != null) {
            int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice.getUuid());
            syncTriggerRemovedToDevice(cachingInfo, rogoSmart.getSmid(), new AckStatusCallback(4000, 1, true) {
                @Override
                public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                    switch (status) {
                        case RepliedStatusSuccess:
                            // The cloud trigger is removed by its id, and only after the device
                            // acks the removal with success.
                            getCloudSyncApi().removeSmartTrigger(smartTrigger.getUuid(), new RequestHttpCallback<RogoSmartTrigger>() {
                                @Override
                                public void onSuccess(RogoSmartTrigger data) {
                                    requestCallback.onSuccess(data);
                                }

                                @Override
                                public void onFailure(int statusCode, String message) {
                                    requestCallback.onFailure(statusCode, message);
                                }
                            });
                            break;
                        case Retry:
                            // Retry resends the callback's stored payload with the priority flag
                            // false.
                            executeDeviceEidCmdMqttPriority(cachingInfo[1], getPayload(), false);
                            break;
                        case Timeout:
                            requestCallback.onFailure(20, status.name());
                            break;
                        case RepliedStatusFailure:
                            // A failure reply reports the device reply status as the error code.
                            requestCallback.onFailure(replyStatus, status.name());
                            break;
                    }
                }
            });
        } else {
            requestCallback.onFailure(10, "not found this device on this smart trigger");
        }
    }

    /**
     * Asks a device for its firmware version, then asks the cloud firmware API about the product's
     * revision and reports whether the two differ. The GET request carries type as command data
     * and the device Eid, and the reply arrives in onAckReplied as a ReplyFirmwareInfoAck. The
     * caller gets true when the device version is not equal to the fourth '/'-separated segment of
     * the API result and false when equal. A failure reply, timeout or API error gives a failure.
     */
    public void getFirmwareVersion(String deviceId, int type, RequestCallback<Boolean> requestCallback) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", deviceId);
        // The device must be in the local store; rogoDevice is used without a null check here and
        // in the message below.
        int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice);

        int tid = getTid();
        byte[] payload;
        synchronized (object) {
            msgBlockBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___VER_INFO_DEPRECATED, tid);
            msgBlockBuilder.writeMsgCmdData(type, 0);
            msgBlockBuilder.addBlockEid(rogoDevice.getEid());
            payload = msgBlockBuilder.build();
        }
        AckMsgCallback<ReplyFirmwareInfoAck> ackMsgCallback = new AckMsgCallback<ReplyFirmwareInfoAck>(5000) {
            @Override
            public void onAckReplied(ReplyFirmwareInfoAck replyFirmwareInfoAck) {
                ILogR.D(TAG, "STATUS_NOTIFY:onAckReplied: versionCode", replyFirmwareInfoAck.getVersionCode());
                // The revision is the last dot-separated part of the version. Example: "1.2.15"
                // splits into three parts, rev is 15, and the path becomes "<productId>/rev15". A
                // last part that is not a plain integer makes Integer.parseInt throw
                // NumberFormatException.
                String[] firmVer = replyFirmwareInfoAck.getVersionCode().split("\\.");
                int rev = Integer.parseInt(firmVer[firmVer.length - 1]);
                // FIRMWARE
                JSONObject jsonObject = new JSONObject();
                try {
                    // The body sent to ApiGetFirmwareVersion has two keys: path, built from
                    // product id and revision, and from, with the value device.
                    jsonObject.put("path", String.format("%s/rev%d", rogoDevice.getProductId(), rev));
                    jsonObject.put("from", "device");
                } catch (JSONException e) {
                    ILogR.E("checkFirmwareVersion set body failure", e.toString());
                }

                ILogR.D(TAG, "STATUS_NOTIFY:onAckReplied: versionCode", jsonObject.toString());
                onGetTokenForApiRequest(new ApiGetFirmwareVersion(jsonObject.toString()) {

                    @Override
                    protected void onItemResponse(String s) {
                        ILogR.D(TAG, "checkFirmwareVersion: onItemResponse", s);
                    }

                    protected void onResult(String result) {
                        // The result must have at least four '/'-separated parts; index 3 is
                        // compared with the device's version string.
                        String[] value = result.split("/");
                        ILogR.D(TAG, "checkFirmwareVersion: onResult", result, replyFirmwareInfoAck.getVersionCode(), value[3]);

                        // The reported version is kept on the in-memory device, which is where
                        // requestOta reads it to build its path.
                        rogoDevice.setFirmVer(replyFirmwareInfoAck.getVersionCode());
                        requestCallback.onSuccess(!replyFirmwareInfoAck.getVersionCode().equals(value[3]));
                    }

                    @Override
                    protected void onError(int code, String errorMsg) {
                        ILogR.D(TAG, "checkFirmwareVersion: onError", code, errorMsg);
                        requestCallback.onFailure(code, errorMsg);
                    }
                });
            }

            @Override
            public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                switch (status) {
                    // A success status only logs; the real result comes through onAckReplied.
                    case RepliedStatusSuccess:
                        ILogR.D(TAG, "getFirmwareVersion: RepliedStatusSuccess");
                        break;
                    // Failure and timeout share one message and pass replyStatus as the error
                    // code.
                    case RepliedStatusFailure:
                    case Timeout:
                        ILogR.D(TAG, "getFirmwareVersion: Timeout");
                        requestCallback.onFailure(replyStatus, "Get firmware failure!");
                        break;
                    case Retry:
                        break;
                }
            }
        };

        // The callback is enqueued before the request is sent so the reply cannot arrive
        // unmatched.
        enqueueAckStatus(tid, ackMsgCallback);
        executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, true);
    }

    /**
     * Starts an OTA update on a device: the cloud firmware API is queried first with the same path
     * body as getFirmwareVersion, and only when it answers is CONFIG___OTA_INFO sent to the
     * device. The revision comes from the version stored on the device, so getFirmVer must be
     * non-null, which getFirmwareVersion sets. Success means the device acked the OTA request; a
     * failure reply gives -1, a timeout 20, and an API error its own code.
     */
    public void requestOta(String deviceId, RequestCallback<Boolean> requestCallback) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", deviceId);
        int[] cachingInfo = RogoApp.getCachingInfo(rogoDevice );
        // Example: a stored version "2.0.7" gives rev 7.
        String[] firmVer = rogoDevice.getFirmVer().split("\\.");

        int rev = Integer.parseInt(firmVer[firmVer.length - 1]);

        // FIRMWARE
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", String.format("%s/rev%d",rogoDevice.getProductId(), rev));
            jsonObject.put("from", "device");
        } catch (JSONException e) {
            ILogR.E("checkFirmwareVersion set body failure", e.toString());
        }

        onGetTokenForApiRequest(new ApiGetFirmwareVersion(jsonObject.toString()) {

            @Override
            protected void onItemResponse(String s) {
                ILogR.D(TAG, "checkFirmwareVersion: onItemResponse", s);
            }

            // The API result string is not inspected; reaching onResult is enough to send the OTA
            // request.
            protected void onResult(String result) {

                int tid = getTid();

                String pathVer = String.format("cloudconfig/ota?from=device&path=%s",
                        String.format("%s/rev%d",rogoDevice.getProductId(), rev)).replace("https://", "");

                byte[] payload;
                synchronized (object) {
                    msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___OTA_INFO, tid);
                    // Command data is (0, 1), followed by the path string and the device Eid.
                    msgBlockBuilder.writeMsgCmdData(0, 1);
                    msgBlockBuilder.addBlockString(pathVer);
                    msgBlockBuilder.addBlockEid(rogoDevice.getEid());
                    payload = msgBlockBuilder.build();
                }

                AckStatusCallback ackStatusCallback = new AckStatusCallback(5000, 1, true) {

                    @Override
                    public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                        switch (status) {
                            case RepliedStatusSuccess:
                                requestCallback.onSuccess(true);
                                break;
                            case RepliedStatusFailure:
                                requestCallback.onFailure(-1, "Send request failure");
                                break;
                            case Timeout:
                                requestCallback.onFailure(20, "Timeout");
                                break;
                            case Retry:
                                executeDeviceEidCmdMqttPriority(cachingInfo[1], getPayload(), true);
                                break;
                        }
                    }
                };
                // setPayload must come before any Retry, because the Retry branch resends whatever
                // getPayload returns.
                ackStatusCallback.setPayload(payload);
                enqueueAckStatus(tid, ackStatusCallback);
                executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, true);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                ILogR.D(TAG, "checkFirmwareVersion: onError", code, errorMsg);
                requestCallback.onFailure(code, errorMsg);
            }
        });
    }

    public void addWifiDevice(RogoDevice newDevice, String configCode, RequestCallback<RogoDevice> requestCallback) {
    }

    /**
     * Adds an accessory device to the cloud and then tells its host device with
     * DEVICE___SYNC_DEV_JOINED. A null device fails with code 1. A failure reply or timeout
     * deletes the new device from the cloud again, and the caller gets the reply status, or the
     * delete error if that fails. A success reply hands back the cloud's copy of the device.
     */
    public void addAccessoryDevice(RogoDevice hostDevice, RogoDevice newDevice, RequestCallback<RogoDevice> requestCallback) {
        if (newDevice != null) {
            // The tid is taken before the cloud call and captured by the callback, so header and
            // ack key match even though the message is built later.
            int tid = getTid();
            ILogR.D(TAG, "addSubDevice Type New");
            getCloudSyncApi().addDevice(newDevice, 0, new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    ILogR.D(TAG, "addSubDevice Type New ", rogoDevice.getLabel());
                    final byte[] payload;
                    synchronized (object) {
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED, tid);
                        // The header's command data is the app UTC time from TimeUtil and 0.
                        msgBlockBuilder.writeMsgCmdData(TimeUtil.getAppUtc(), 0);
                        msgBlockBuilder.addBlockIDHex(rogoDevice.getUuid());

                        String mac = rogoDevice.getMac();
                        // A MAC containing '-' is encoded as a UUID v4 block and any other as a
                        // hex block, so a dashed value takes the first path and a plain hex string
                        // such as A1B2C3D4E5F6 the second.
                        if (mac.contains("-")) {
                            msgBlockBuilder.addBlockMacUuidV4(mac);
                        } else {
                            msgBlockBuilder.addBlockMacHex(mac);
                        }

                        RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", rogoDevice.getGroupId());
                        // The second value, 0, is the slot where addSubDevice puts the gateway
                        // Eid. The element count comes from getElementIds, and the group slot
                        // holds the group's element id, or 0 when the device has no stored group.
                        msgBlockBuilder.addBlockEidInfo(
                                rogoDevice.getEid(),
                                0,
                                rogoDevice.getProtocolCtl(),
                                rogoDevice.getSrcAddr(),
                                rogoDevice.getManufacturer(),
                                rogoDevice.getDevType(),
                                rogoDevice.getElementIds().length,
                                (rogoGroup != null) ? rogoGroup.getElementId() : 0);

                        // Every element id must have an entry in getElementInfos. An element with
                        // devType 0 on a device of type 5 is sent as type 5.
                        for (int element : rogoDevice.getElementIds()) {

                            IoTElementInfo elementInfo = rogoDevice.getElementInfos().get(element);
                            msgBlockBuilder.addBlockElmTypeAttrs(element, elementInfo.getDevType() != 0 ? elementInfo.getDevType() : rogoDevice.getDevType(), elementInfo.getAttrs());
                        }

                        // The mesh device key is stored as hex and converted to bytes only when
                        // present.
                        if (rogoDevice.getExtraInfo().getMdkey() != null) {
                            msgBlockBuilder.addBlockMeshDevKey(ByteUtil.hexToBytes(rogoDevice.getExtraInfo().getMdkey()));
                        }

                        // The current time in milliseconds is appended as the last block.
                        msgBlockBuilder.addBlockTimeDate(new Date().getTime());

                        payload = msgBlockBuilder.build();
                    }

                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                            ILogR.D(TAG, "addAccessoryDevice", status, replyStatus);

                            switch (status) {
                                case RepliedStatusSuccess:
                                    requestCallback.onSuccess(rogoDevice);
                                    break;
                                case RepliedStatusFailure:
                                case Timeout:
                                    getCloudSyncApi().deleteDevice(rogoDevice.getUuid(), new RequestHttpCallback<RogoDevice>(){

                                        @Override
                                        public void onSuccess(RogoDevice data) {
                                            requestCallback.onFailure(replyStatus, "Reply failure");
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String message) {
                                            requestCallback.onFailure(statusCode, message);
                                        }
                                    });
                                    break;
                                case Retry:
                                    // Retry and the first send both go to hostDevice.getEid()
                                    // rather than to a caching info entry.
                                    executeDeviceEidCmdMqttPriority(hostDevice.getEid(), payload, true);
                                    break;
                            }
                        }
                    };
                    // setPayload keeps the bytes on the callback for getPayload, while the Retry
                    // branch here resends the captured payload directly.
                    ackStatusCallback.setPayload(payload);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    enqueueAckStatus(tid, ackStatusCallback);
                    executeDeviceEidCmdMqttPriority(hostDevice.getEid(), payload, true);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    ILogR.D("DeviceAddCallback request cloud failure", statusCode, message);
                    requestCallback.onFailure(statusCode, message);
                }
            });
        } else {
            requestCallback.onFailure(1, "device iot is null or root id is not exist");
        }
    }

    /**
     * Updates one element of a gateway in the cloud, then tells the gateway with
     * DEVICE___SYNC_DEV_ELM_JOINED. Only after a success reply is the element added to the
     * gateway's local elementInfos and the gateway persisted with insertOrReplace. A failure reply
     * or timeout reports replyStatus and leaves the cloud change in place; a null gateway fails
     * with code 1.
     */
    public void addElementDevice(RogoDevice gatewayDevice, int element, IoTElementInfo elementInfo, RequestCallback<RogoDevice> requestCallback) {
        if (gatewayDevice != null) {
            int tid = getTid();
            ILogR.D(TAG, "addElementDevice Type New");
            getCloudSyncApi().updateElement(gatewayDevice.getUuid(), element, elementInfo, new RequestHttpCallback<RogoDevice>(){

                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    final byte[] payload;
                    synchronized (object) {
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_ELM_JOINED, tid);
                        msgBlockBuilder.addBlockEid(gatewayDevice.getEid());
                        // The message holds the gateway Eid and one element block with the
                        // element's devType and attributes.
                        msgBlockBuilder.addBlockElmTypeAttrs(element, elementInfo.getDevType() != 0 ? elementInfo.getDevType() : 0, elementInfo.getAttrs());

                        payload = msgBlockBuilder.build();
                    }
                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                            ILogR.D(TAG, "Add sub account", status, replyStatus);

                            switch (status) {
                                case RepliedStatusSuccess:
                                    // put overwrites an existing entry for the same element, so
                                    // re-adding an element replaces its info before the gateway is
                                    // saved.
                                    gatewayDevice.getElementInfos().put(element, elementInfo);
                                    RogoApp.dao().insertOrReplace(gatewayDevice);
                                    requestCallback.onSuccess(gatewayDevice);
                                    break;
                                case Retry:
                                    executeDeviceEidCmdMqttPriority(gatewayDevice.getEid(), payload, true);
                                    break;
                                case RepliedStatusFailure:
                                case Timeout:
                                    requestCallback.onFailure(replyStatus, "Reply failure");
                                    break;

                            }
                        }
                    };
                    ackStatusCallback.setPayload(payload);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    enqueueAckStatus(tid, ackStatusCallback);
                    executeDeviceEidCmdMqttPriority(gatewayDevice.getEid(), payload, true);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    requestCallback.onFailure(statusCode, message);
                }
            });

        } else {
            requestCallback.onFailure(1, "device iot is null or root id is not exist");
        }
    }

    /**
     * Deletes one element of a gateway from the cloud, then tells the gateway with
     * DEVICE___SYNC_DEV_ELM_REMOVED. After a success reply it removes the element from the local
     * map and persists the gateway. A failure reply or timeout reports replyStatus and keeps the
     * local entry. With a null gateway nothing happens and the callback is not called.
     */
    public void removeElementDevice(RogoDevice gatewayDevice, int element, RequestCallback<RogoDevice> requestCallback) {
        if (gatewayDevice != null) {
            int tid = getTid();

            getCloudSyncApi().deleteElement(gatewayDevice.getUuid(), element, new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    final byte[] payload;
                    synchronized (object) {
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_ELM_REMOVED, tid);
                        msgBlockBuilder.addBlockEidElm(gatewayDevice.getEid(), element);

                        payload = msgBlockBuilder.build();
                    }
                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                            ILogR.D(TAG, "Add sub account", status, replyStatus);

                            switch (status) {
                                case RepliedStatusSuccess:
                                    gatewayDevice.getElementInfos().remove(Integer.valueOf(element));
                                    RogoApp.dao().insertOrReplace(gatewayDevice);
                                    requestCallback.onSuccess(gatewayDevice);
                                    break;
                                case RepliedStatusFailure:
                                case Timeout:
                                    requestCallback.onFailure(replyStatus, "Reply failure");
                                    break;
                                case Retry:
                                    executeDeviceEidCmdMqttPriority(gatewayDevice.getEid(), payload, true);
                                    break;
                            }
                        }
                    };
                    ackStatusCallback.setPayload(payload);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    enqueueAckStatus(tid, ackStatusCallback);
                    executeDeviceEidCmdMqttPriority(gatewayDevice.getEid(), payload, true);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    requestCallback.onFailure(statusCode, message);
                }
            });
        }
    }

    /**
     * Shorthand for addSubDevice with option 0.
     */
    public void addSubDevice(RogoDevice newDevice, RequestCallback<RogoDevice> requestCallback) {
        addSubDevice(newDevice, 0, requestCallback);
    }

    /**
     * Adds a device that sits behind a gateway: the cloud add comes first, with optionAddDevice
     * passed through, then DEVICE___SYNC_DEV_JOINED goes to the gateway named by the device's root
     * uuid. The device and its root uuid must be non-null, otherwise code 1 is returned. A failure
     * reply or timeout deletes the device from the cloud again; a success reply returns the
     * cloud's copy.
     */
    public void addSubDevice(RogoDevice newDevice, int optionAddDevice, RequestCallback<RogoDevice> requestCallback) {
        if (newDevice != null && newDevice.getRootUuid() != null) {
            // The app's current location is set on the device before it is sent to the cloud.
            newDevice.setLocationId(getAppLocation());
            int tid = getTid();
            ILogR.D(TAG, "addSubDevice Type New");
            getCloudSyncApi().addDevice(newDevice, optionAddDevice, new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    ILogR.D(TAG, "addSubDevice Type New ", rogoDevice.getLabel());
                    final RogoDevice gateway;
                    final byte[] payload;
                    synchronized (object) {
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED, tid);
                        msgBlockBuilder.writeMsgCmdData(TimeUtil.getAppUtc(), 0);
                        msgBlockBuilder.addBlockIDHex(rogoDevice.getUuid());

                        String mac = rogoDevice.getMac();
                        if (mac.contains("-")) {
                            msgBlockBuilder.addBlockMacUuidV4(mac);
                        } else {
                            msgBlockBuilder.addBlockMacHex(mac);
                        }
                        // The gateway is read from the local store by root uuid and used without a
                        // null check, so it must be stored before this call; its Eid fills the
                        // root slot of the info block and is the send target.
                        gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
                        RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", rogoDevice.getGroupId());
                        msgBlockBuilder.addBlockEidInfo(
                                rogoDevice.getEid(),
                                gateway.getEid(),
                                rogoDevice.getProtocolCtl(),
                                rogoDevice.getSrcAddr(),
                                rogoDevice.getManufacturer(),
                                rogoDevice.getDevType(),
                                rogoDevice.getElementIds().length,
                                (rogoGroup != null) ? rogoGroup.getElementId() : 0);

                        for (int element : rogoDevice.getElementIds()) {
                            IoTElementInfo elementInfo = rogoDevice.getElementInfos().get(element);
                            // Same element rule as addAccessoryDevice: devType 0 falls back to the
                            // device devType.
                            msgBlockBuilder.addBlockElmTypeAttrs(element, elementInfo.getDevType() != 0 ? elementInfo.getDevType() : rogoDevice.getDevType(), elementInfo.getAttrs());
                        }

                        if (rogoDevice.getExtraInfo().getMdkey() != null) {
                            msgBlockBuilder.addBlockMeshDevKey(ByteUtil.hexToBytes(rogoDevice.getExtraInfo().getMdkey()));
                        }

                        msgBlockBuilder.addBlockTimeDate(new Date().getTime());

                        payload = msgBlockBuilder.build();
                    }

                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                            ILogR.D(TAG, "Add sub account", status, replyStatus);

                            switch (status) {
                                case RepliedStatusSuccess:
                                    requestCallback.onSuccess(rogoDevice);
                                    break;
                                case RepliedStatusFailure:
                                case Timeout:
                                    getCloudSyncApi().deleteDevice(rogoDevice.getUuid(), new RequestHttpCallback<RogoDevice>(){

                                        @Override
                                        public void onSuccess(RogoDevice data) {
                                            requestCallback.onFailure(replyStatus, "Reply failure");
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String message) {
                                            requestCallback.onFailure(statusCode, message);
                                        }
                                    });
                                    break;
                                case Retry:
                                    // Both the retry and the first send go to the gateway Eid.
                                    executeDeviceEidCmdMqttPriority(gateway.getEid(), payload, true);
                                    break;
                            }
                        }
                    };
                    ackStatusCallback.setPayload(payload);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    enqueueAckStatus(tid, ackStatusCallback);
                    executeDeviceEidCmdMqttPriority(gateway.getEid(), payload, true);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    ILogR.D("DeviceAddCallback request cloud failure", statusCode, message);
                    requestCallback.onFailure(statusCode, message);
                }
            });
        } else {
            requestCallback.onFailure(1, "device iot is null or root id is not exist");
        }
    }

    /**
     * Deletes a device from the cloud and then tells the device, or its gateway, with
     * DEVICE___SYNC_DEV_REMOVED published straight to MQTT. Without MQTT ready it fails with code
     * 23 at once, whereas removeSmart retries. An unknown uuid fails with -1. No ack is
     * registered, so success is reported as soon as the cloud delete succeeds and the message is
     * queued.
     */
    @Override
    public void deleteDevice(String uuid, boolean force, RequestCallback<RogoDevice> requestCallback) {
        ILogR.D("deleteDevice force", force);
        if (isMqttReady()) {
            synchronized (object) {
                // The lookup and the start of the cloud request happen inside the lock.
                RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", uuid);
                if (rogoDevice != null) {
                    getCloudSyncApi().deleteDevice(uuid, new RequestHttpCallback<RogoDevice>(){
                        @Override
                        public void onSuccess(RogoDevice data) {
                            synchronized (object) {
                                ILogR.D("RequestDeleteDeviceCallback success");
                                // The Eid and mesh key come from the device data returned by the
                                // cloud, not from the local record.
                                msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_REMOVED, getTid())
                                        .addBlockEid(data.getEid());

                                if (data.getExtraInfo() != null && data.getExtraInfo().getMdkey() != null) {
                                    msgBlockBuilder.addBlockMeshDevKey(data.getExtraInfo().getMdkey());
                                }
                                // A device with a root uuid is addressed through its gateway's
                                // location and Eid, one without through its own. If the gateway is
                                // not stored, nothing is published but success is still reported.
                                if (data.getRootUuid() != null) {
                                    RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", data.getRootUuid());
                                    if (gateway != null) {
                                        // The topic comes from a format string filled with
                                        // endpoint, partner id, location id and Eid, in that
                                        // order.
                                        publishMqttWithQueue(String.format(RogoAppServiceCore.getTopicDeviceEidCmd(),
                                                getEndpoint(),
                                                getParnerId(),
                                                gateway.getLocationId(),
                                                gateway.getEid()
                                        ), msgBlockBuilder.build());
                                    }
                                } else {
                                    publishMqttWithQueue(String.format(RogoAppServiceCore.getTopicDeviceEidCmd(),
                                            getEndpoint(),
                                            getParnerId(),
                                            data.getLocationId(),
                                            data.getEid()
                                    ), msgBlockBuilder.build());
                                }
                                requestCallback.onSuccess(data);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message) {
                            ILogR.D("RequestDeleteDeviceCallback failure", statusCode, message);
                            requestCallback.onFailure(statusCode, message);
                        }
                    });
                } else {
                    requestCallback.onFailure(-1, "Not found device id");
                }
            }
        } else {
            requestCallback.onFailure(23, "Cloud Message Not Ready");
        }
    }

    /**
     * Adds an IR device with its IR data to the cloud and then sends DEVICE___SYNC_DEV_JOINED to
     * its gateway, as addSubDevice does. irData must be non-null, since its size is logged before
     * the cloud call. Only an explicit failure reply deletes the device from the cloud again; a
     * timeout counts as success, unlike in addSubDevice.
     */
    public void addIrDevice(RogoDevice newDevice, Collection<RogoIrData> irData, RequestCallback<RogoDevice> requestCallback) {
        // Unlike addSubDevice, no location is set on the device before the cloud call.
        if (newDevice != null && newDevice.getRootUuid() != null) {
            int tid = getTid();
            ILogR.D(TAG, "addIrDevice new", irData.size(), newDevice.getLabel());
            getCloudSyncApi().addDeviceIr(newDevice, irData, new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    ILogR.D(TAG, "addIrDevice Type New ", rogoDevice.getLabel());
                    final RogoDevice gateway;
                    final byte[] payload;
                    synchronized (object) {
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED, tid);
                        msgBlockBuilder.writeMsgCmdData(TimeUtil.getAppUtc(), 0);
                        msgBlockBuilder.addBlockIDHex(rogoDevice.getUuid());

                        String mac = rogoDevice.getMac();
                        if (mac.contains("-")) {
                            msgBlockBuilder.addBlockMacUuidV4(mac);
                        } else {
                            msgBlockBuilder.addBlockMacHex(mac);
                        }

                        // The gateway must be in the local store; it is read by root uuid without
                        // a null check.
                        gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDevice.getRootUuid());
                        RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", rogoDevice.getGroupId());
                        msgBlockBuilder.addBlockEidInfo(
                                rogoDevice.getEid(),
                                gateway.getEid(),
                                rogoDevice.getProtocolCtl(),
                                rogoDevice.getSrcAddr(),
                                rogoDevice.getManufacturer(),
                                rogoDevice.getDevType(),
                                rogoDevice.getElementIds().length,
                                (rogoGroup != null) ? rogoGroup.getElementId() : 0);

                        for (int element : rogoDevice.getElementIds()) {
                            IoTElementInfo elementInfo = rogoDevice.getElementInfos().get(element);
                            // Each element's own devType is sent as is, with no fallback to the
                            // device devType.
                            msgBlockBuilder.addBlockElmTypeAttrs(element, elementInfo.getDevType(), elementInfo.getAttrs());
                        }

                        if (rogoDevice.getExtraInfo().getMdkey() != null) {
                            msgBlockBuilder.addBlockMeshDevKey(ByteUtil.hexToBytes(rogoDevice.getExtraInfo().getMdkey()));
                        }

                        msgBlockBuilder.addBlockTimeDate(new Date().getTime());

                        payload = msgBlockBuilder.build();
                    }

                    AckStatusCallback ackStatusCallback = new AckStatusCallback(8000, 0, true) {
                        @Override
                        public void onStatus(int ackTryCount, IoTAckStatus status, int replyStatus) {
                            ILogR.D(TAG, "Add sub account", status, replyStatus);

                            switch (status) {
                                case RepliedStatusFailure:
                                    getCloudSyncApi().deleteDevice(rogoDevice.getUuid(), new RequestHttpCallback<RogoDevice>() {

                                        @Override
                                        public void onSuccess(RogoDevice data) {
                                            requestCallback.onFailure(replyStatus, "Reply failure");
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String message) {
                                            requestCallback.onFailure(statusCode, message);
                                        }
                                    });
                                    break;
                                // Success and timeout both hand back the cloud's copy of the
                                // device.
                                case RepliedStatusSuccess:
                                case Timeout:
                                    requestCallback.onSuccess(rogoDevice);
                                    break;
                                case Retry:
                                    executeDeviceEidCmdMqttPriority(gateway.getEid(), payload, true);
                                    break;
                            }
                        }
                    };
                    ackStatusCallback.setPayload(payload);
                    ILogR.D("ackStatusCallback ,tid:", tid);
                    enqueueAckStatus(tid, ackStatusCallback);
                    executeDeviceEidCmdMqttPriority(gateway.getEid(), payload, true);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    requestCallback.onFailure(statusCode, message);
                }
            });
        } else {
            requestCallback.onFailure(1, "device iot is null or root id is not exist");
        }
    }
}
