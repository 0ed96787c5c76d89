/*
 * Sends control commands to the user's gateways and reports the outcomes: Spotify account linking
 * and unlinking, IR learning and IR test sends, Zigbee/RF pairing start and stop, network
 * availability pings, and device deletion. Most commands look up the gateway by uuid in the local
 * dao, take a transaction id from getTid, build the message with the shared builder under the
 * lock, and register a callback under that id with enqueueAckStatus before sending. Commands go
 * out through executeDeviceEidCmdWileDirectLanPriority or, for pings, publishMqtt on the location
 * topic. Spotify results are written into the gateway's extra info and pushed with
 * updateDeviceExtra before the caller hears of success.
 */
package rogo.iot.module.rogocoreimpl.service;

import java.util.Arrays;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyLinkingDeviceSpotifyPairingAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplySyncStatusAck;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

abstract public class RogoSmartManageDeviceAppService extends RogoSmartMqttAppService {
    private final String TAG = "RogoSmartManageDeviceService";
    /**
     * One builder serves every command here, and each initMsg starts a new message in it, so a
     * message must be built before the next initMsg call; the object lock keeps the methods
     * here from interleaving on it.
     */
    private IoTMsgBlockBuilder msgBlockBuilder = new IoTMsgBlockBuilder();
    /**
     * Lock shared by every method that touches msgBlockBuilder; deleteDevice also takes it around
     * starting its cloud request.
     */
    private Object object = new Object();


    public RogoSmartManageDeviceAppService() {
        ILogR.D(TAG,"onCreate");
    }

    @Override
    public void run() {
        super.run();
        // The sender is set on the shared builder here, once, after the parent's run, instead of
        // in each command method.
        msgBlockBuilder.setSender(getAppId());
    }

    /************
     * SPOTIFY
     **************/
    //---------- Linking Spotify By Spotify Connect Protocol ---------

    public void linkingDeviceSpotifyAccountByConnect(String gatewayUUId, String pairUUId, int timeout, RequestCallback<IoTSpotifyServiceInfo> requestCallback) {
        // If the gateway is not in the local dao, nothing is built or sent and requestCallback is
        // never called.
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayUUId);
        if (gateway != null) {
            // This id goes into the message and is also the key the reply callback is registered
            // under, so the two must match.
            int ackId = getTid();
            final byte[] cmds;
            synchronized (object) {
                // The timeout is written as an unsigned byte in seconds, and the callback below
                // waits timeout * 1000 ms; for example, timeout 60 sends 60 and expires the wait
                // after 60000 ms.
                msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.MEDIA, IoTMsgCmdSectionExtra.MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT, ackId).writeMsgCmdData(ByteUtil.getUByte(timeout), 0);
                msgBlockBuilder.addBlockEid(gateway.getEid());
                // The pair id written here is what the reply's pairing hex id is compared against
                // in onAckReplied.
                msgBlockBuilder.addBlockIDHex(pairUUId);
                cmds = msgBlockBuilder.build();
            }
            // Without cached info the message is already built but is never sent, and the caller
            // is not notified; cache[1] is passed in the slot where other methods pass the gateway
            // eid.
            int[] cache = RogoApp.getCachingInfo(gatewayUUId);
            if (cache != null) {
                AckMsgCallback ackMsgCallback = new AckMsgCallback<ReplyLinkingDeviceSpotifyPairingAck>(timeout * 1000) {
                    @Override
                    public void onAckReplied(ReplyLinkingDeviceSpotifyPairingAck result) {
                        // A reply for a different pairing id is ignored and the callback stays
                        // registered, so it can still take the matching reply or time out.
                        if (pairUUId.equals(result.getPairingHexId())) {
                            // Answered: its timeout must not report a failure after this.
                            removeAckCallback(this);
                            // The in-memory gateway is changed before the cloud call, so it keeps
                            // the new Spotify id and name even if the cloud update fails.
                            gateway.getExtraInfo().setLinkingSpotifyId(result.getSpotifyId());
                            gateway.getExtraInfo().setLinkingSpotifyName(result.getSpotifyName());
                            getCloudSyncApi().updateDeviceExtra(gateway.getUuid(), gateway.getExtraInfo(), new RequestHttpCallback<RogoDevice>() {
                                @Override
                                public void onSuccess(RogoDevice device) {
                                    IoTSpotifyServiceInfo serviceInfo = new IoTSpotifyServiceInfo();
                                    serviceInfo.setSpotifyId(result.getSpotifyId());
                                    serviceInfo.setSpotifyName(result.getSpotifyName());
                                    // Success reaches the caller only after the cloud accepted the
                                    // updated extra info, carrying the id and name from the
                                    // gateway's reply.
                                    requestCallback.onSuccess(serviceInfo);
                                }

                                @Override
                                public void onFailure(int err, String msg) {
                                    requestCallback.onFailure(err, msg);
                                }
                            });
                        }
                    }

                    @Override
                    public void onStatus(int id, IoTAckStatus status, int subStatus) {
                        // Only a timeout or a failure reply is reported to the caller, both with
                        // code -1; every other status is ignored here.
                        switch (status) {
                            case Timeout:
                                requestCallback.onFailure(-1, "Timeout");
                                break;
                            case RepliedStatusFailure:
                                requestCallback.onFailure(-1, "RepliedStatusFailure");
                                break;
                            default:
                                break;
                        }

                    }
                };
                // Registered before sending so that a reply arriving quickly still finds its
                // callback.
                enqueueAckStatus(ackId, ackMsgCallback);
                executeDeviceEidCmdWileDirectLanPriority(gatewayUUId, cache[1], cmds, true);
            }
        }
    }

    /**
     * Fire-and-forget: the ack id is put in the message, but no callback is registered, so the
     * caller gets no result.
     */
    public void cancelLinkingDeviceSpotifyAccountByConnect(String gatewayUUId) {
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayUUId);
        if (gateway != null) {
            int[] cache = RogoApp.getCachingInfo(gatewayUUId);
            if (cache != null) {
                int ackId = getTid();
                synchronized (object) {
                    msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.MEDIA, IoTMsgCmdSectionExtra.MEDIA___SPOTIFY_CANCEL_LINKING_ACCOUNT, ackId).writeMsgCmdData(0, 0);
                    msgBlockBuilder.addBlockEid(gateway.getEid());
                    // Unlike most methods here, the send happens while the lock is still held.
                    executeDeviceEidCmdWileDirectLanPriority(gatewayUUId, cache[1], msgBlockBuilder.build(), true);
                }
            }
        }
    }

    public void unlinkingDeviceSpotifyAccountByConnect(String gatewayUUId, SuccessStatus successStatus) {
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayUUId);
        if (gateway != null) {
            int[] cache = RogoApp.getCachingInfo(gatewayUUId);
            if (cache != null) {
                int ackId = getTid();
                byte[] cmds;
                synchronized (object) {
                    msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.MEDIA, IoTMsgCmdSectionExtra.MEDIA___SPOTIFY_UNLINK_ACCOUNT, ackId).writeMsgCmdData(0, 0);
                    msgBlockBuilder.addBlockEid(gateway.getEid());
                    cmds = msgBlockBuilder.build();
                }
                // Unlinking waits a fixed 30 s for the gateway's status reply, whatever timeout
                // the linking call used.
                AckStatusCallback ackStatusCallback = new AckStatusCallback(30000L) {
                    @Override
                    public void onStatus(int id, IoTAckStatus status, int subStatus) {
                        switch (status) {
                            case RepliedStatusSuccess:
                                // A success reply clears the stored Spotify link locally, then
                                // syncs the cleared extra info to the cloud.
                                gateway.getExtraInfo().setLinkingSpotifyId(null);
                                gateway.getExtraInfo().setLinkingSpotifyName(null);
                                getCloudSyncApi().updateDeviceExtra(gateway.getUuid(), gateway.getExtraInfo(), new RequestHttpCallback<RogoDevice>() {
                                    @Override
                                    public void onSuccess(RogoDevice result) {
                                        successStatus.onStatus(true);
                                    }

                                    @Override
                                    public void onFailure(int err, String msg) {
                                        // The caller receives true after either cloud outcome,
                                        // once the gateway has confirmed the unlink.
                                        successStatus.onStatus(true);
                                    }
                                });
                                break;
                            case RepliedStatusFailure:
                                // A failure reply from the gateway reports false and leaves the
                                // stored link unchanged.
                                successStatus.onStatus(false);
                                break;
                        }

                    }
                };
                enqueueAckStatus(ackId, ackStatusCallback);
                executeDeviceEidCmdWileDirectLanPriority(gatewayUUId, cache[1], cmds, true);
            }
        }
    }


    /*********
     * IR Builder
     ************/
    public void startLearnIrRawData(String gatewayUUId, AckMsgCallback ackMsgCallback) {
        // Learning is started with command data (1, 0) and no gateway block; the learned data
        // comes back through ackMsgCallback.
        int ackId = getTid();
        byte[] buf;
        synchronized (object) {
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___LEARN_RAW_DATA, ackId).writeMsgCmdData(1, 0);
            buf = msgBlockBuilder.build();
        }
        // The callback is registered before the cache check, so it is registered even when the
        // send is skipped below.
        enqueueAckStatus(ackId, ackMsgCallback);
        int[] cache = RogoApp.getCachingInfo(gatewayUUId);
        if (cache != null) {
            executeDeviceEidCmdWileDirectLanPriority(gatewayUUId, cache[1], buf, true);
        } else {
            // With no cached info the caller is told right away, with id -1, FailureByInput and
            // sub-status 10, instead of waiting for a timeout.
            ackMsgCallback.onStatus(-1, IoTAckStatus.FailureByInput, 10);
        }
    }

    public void testIrRemote(String gatewayUUId, String irCmdHeader, String ird, AckMsgCallback ackMsgCallback) {
        int ackId = getTid();
        ILogR.D(TAG, "testIrRemote", irCmdHeader);
        ILogR.D(TAG, "testIrRemote", ird);
        byte[] buf;
        synchronized (object) {
            // The message carries an IR command header block and an IR data block, taken from the
            // two strings as given.
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___EXEC_RAW_ZIP, ackId);
            msgBlockBuilder.addBlockIrCmdHeader(irCmdHeader);
            msgBlockBuilder.addBlockIrCmdData(ird);
            buf = msgBlockBuilder.build();
        }
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayUUId);
        // The whole built message is logged as hex, which helps when checking what reached the
        // gateway.
        ILogR.D(TAG, "testIrRemote", ByteUtil.bytesToHex(buf));
        // The callback is registered even when the gateway lookup below fails, in which case
        // nothing is sent.
        enqueueAckStatus(ackId, ackMsgCallback);
        if (gateway != null) {
            // The target is the gateway's control uuid, not the uuid passed in, together with the
            // gateway's eid.
            executeDeviceEidCmdWileDirectLanPriority(gateway.getUuidControl(), gateway.getEid(), buf, false);
        }
    }

    /**
     * No callback is registered; the ack id only appears in the message, so the result of this
     * test send is not reported.
     */
    public void testIrPrtc(String gatewayUUId, int prtc, long irPrtcData) {
        int ackId = getTid();
        ILogR.D(TAG, "testIrPrtc", prtc, irPrtcData);
        byte[] buf;
        synchronized (object) {
            // The protocol number goes into the command data and the protocol payload goes in as
            // the bytes from ByteUtil.longToBytes.
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___EXEC_PRTC, ackId).writeMsgCmdData(prtc).addBlockData(ByteUtil.longToBytes(irPrtcData));
            buf = msgBlockBuilder.build();
        }
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayUUId);
        if (gateway != null) {
            executeDeviceEidCmdWileDirectLanPriority(gatewayUUId, gateway.getEid(), buf, false);
        }
    }

    public void testIrPrtcAc(String gatewayUUId, int prtc, int[] acAttr) {
        int ackId = getTid();
        ILogR.D(TAG, "testIrPrtcAc", prtc, Arrays.toString(acAttr));
        byte[] buf;
        synchronized (object) {
            // The AC attribute array goes into an attribute-value block after the protocol number.
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___EXEC_PRTC_AC, ackId).writeMsgCmdData(prtc).addBlockAttrValue(acAttr);
            buf = msgBlockBuilder.build();
        }
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayUUId);
        if (gateway != null) {
            executeDeviceEidCmdWileDirectLanPriority(gatewayUUId, gateway.getEid(), buf, false);
        }
    }

    /************
     * GATEWAY
     **************/

    @Override
    public void deleteDevice(final String uuid, boolean force, final RequestCallback<RogoDevice> requestCallback) {
        // Deletion is refused with code 23 while MQTT is not ready, before any cloud request is
        // made.
        if (!isMqttReady()) {
            requestCallback.onFailure(23, "Cloud Message Not Ready");
            return;
        }
        synchronized (object) {
            getCloudSyncApi().deleteDevice(uuid, new RequestHttpCallback<RogoDevice>() {
                @Override
                public void onSuccess(final RogoDevice device) {
                    // A device with a root uuid sits behind a gateway, so success waits for a sync
                    // status ack keyed by the device uuid rather than a transaction id.
                    if (device.getRootUuid() != null) {
                        // Both a reply and a 5000 ms timeout report success, because the cloud has
                        // already deleted the device; other statuses produce no call.
                        enqueueAckStatus(device.getUuid(), new AckMsgCallback<ReplySyncStatusAck>(5000L, 0) {
                            @Override
                            public void onAckReplied(ReplySyncStatusAck result) {
                                requestCallback.onSuccess(device);
                            }

                            @Override
                            public void onStatus(int id, IoTAckStatus status, int subStatus) {
                                switch (status) {
                                    case Timeout:
                                        requestCallback.onSuccess(device);
                                        break;
                                }

                            }
                        });
                    } else {
                        // A device with no root uuid is reported deleted as soon as the cloud
                        // confirms.
                        requestCallback.onSuccess(device);
                    }
                }

                @Override
                public void onFailure(int err, String msg) {
                    // The failure is logged with the callback name as its tag and then passed to
                    // the caller unchanged.
                    ILogR.D("RequestDeleteDeviceCallback failure", err, msg);
                    requestCallback.onFailure(err, msg);
                }
            });
        }
    }

    /**
     * Returns false when MQTT is not ready, the gateway is unknown, or the network type is neither
     * 3 nor 4; true means the command was sent.
     */
    public boolean startPairingMode(String gatewayId, int deviceNwkType, int second, int deviceType, AckMsgCallback callback) {
        if (!isMqttReady()) return false;
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayId);
        // A transaction id is taken even when the gateway lookup then fails.
        int ackId = getTid();
        if (gateway != null) {
            synchronized (object) {
                // Type 3 selects the Zigbee section and type 4 the RF section; both use the same
                // pairing-start extra code.
                switch (deviceNwkType) {
                    case 3:
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.ZIGBEE, IoTMsgCmdSectionExtra.ZIGBEE_RF___PAIRING_START, ackId);
                        break;
                    case 4:
                        msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.RF, IoTMsgCmdSectionExtra.ZIGBEE_RF___PAIRING_START, ackId);
                        break;
                    default:
                        // Returning from inside the synchronized block releases the lock, and the
                        // builder keeps no message that later code depends on, since the next
                        // initMsg starts over.
                        return false;
                }
                // The device type and the pairing duration in seconds are the two command data
                // values.
                msgBlockBuilder.writeMsgCmdData(deviceType, second);
                byte[] buf = msgBlockBuilder.addBlockEid(gateway.getEid()).build();
                // Register and send happen inside the lock, so another command cannot reuse the
                // builder between build and send.
                enqueueAckStatus(ackId, callback);
                executeDeviceEidCmdWileDirectLanPriority(gatewayId, gateway.getEid(), buf, true);

                return true;
            }
        }

        return false;
    }

    public void stopZigbeePairing(int ackId, String gatewayId) {
        RogoDevice gateway = RogoApp.dao().getItem(RogoDevice.class, "uuid", gatewayId);

        // Drops the callback registered under ackId, so a late reply or timeout for that id is not
        // delivered; this is done even if the gateway is unknown.
        removeAckCallback(ackId);

        if (gateway != null) {
            synchronized (object) {
                // The cancel command uses a fresh transaction id with no callback, and it is
                // always sent in the Zigbee section.
                msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.ZIGBEE, IoTMsgCmdSectionExtra.ZIGBEE_RF___PAIRING_CANCEL, getTid());
                msgBlockBuilder.addBlockEid(gateway.getEid());
                executeDeviceEidCmdWileDirectLanPriority(gatewayId, gateway.getEid(), msgBlockBuilder.build(), true);
            }
        }

    }

    /**
     * Ping methods need no gateway: they publish a GET to the location command topic, built from
     * endpoint, partner id, location id and the fixed value 49152, and any reply is matched by
     * ackId.
     */
    public void pingGetAllMeshNetworkStatus(AckMsgCallback ackCallback) {
        synchronized (object) {
            int ackId = getTid();
            // A mesh availability query; the ping methods below differ only in the section and
            // extra code they use.
            msgBlockBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.MESH, IoTMsgCmdSectionExtra.MESH___AVAILABLE_INFO, ackId);
            enqueueAckStatus(ackId, ackCallback);
            publishMqtt(String.format(getTopicLocationCmd(), getEndpoint(), getParnerId(), getAppLocationIdInternal(), 49152), msgBlockBuilder.build());
        }
    }

    public void pingZigbeeNetworkStatus(AckMsgCallback ackCallback) {
        synchronized (object) {
            int ackId = getTid();
            // Zigbee and RF pings share the same availability extra code and differ only in
            // section.
            msgBlockBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.ZIGBEE, IoTMsgCmdSectionExtra.ZIGBEE_RF___AVAILABLE_INFO, ackId);
            enqueueAckStatus(ackId, ackCallback);
            publishMqtt(String.format(getTopicLocationCmd(), getEndpoint(), getParnerId(), getAppLocationIdInternal(), 49152), msgBlockBuilder.build());
        }
    }

    public void pingRFNetworkStatus(AckMsgCallback ackCallback) {
        synchronized (object) {
            int ackId = getTid();
            msgBlockBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.RF, IoTMsgCmdSectionExtra.ZIGBEE_RF___AVAILABLE_INFO, ackId);
            enqueueAckStatus(ackId, ackCallback);
            publishMqtt(String.format(getTopicLocationCmd(), getEndpoint(), getParnerId(), getAppLocationIdInternal(), 49152), msgBlockBuilder.build());
        }
    }

    public void checkIrHubAvailable(AckMsgCallback ackCallback) {
        synchronized (object) {
            int ackId = getTid();
            // IR hub availability is asked the same way, in the IR section; each ping holds the
            // lock through publishing.
            msgBlockBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___AVAILABLE_INFO, ackId);
            enqueueAckStatus(ackId, ackCallback);
            publishMqtt(String.format(getTopicLocationCmd(), getEndpoint(), getParnerId(), getAppLocationIdInternal(), 49152), msgBlockBuilder.build());
        }
    }
}
