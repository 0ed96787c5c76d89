/*
 * Runs the app's MQTT link to the cloud and decodes incoming binary notify frames into
 * acknowledgement replies, state updates and smart-rule resyncs. connectMqtt opens the connection
 * and starts a periodic keep-alive check. The connection callback filters out repeated states and
 * calls onMqttStatus, which subscribes the app and user topics and schedules a cloud sync check.
 * Binary MQTT frames are unpacked in subcribeCallback and direct frames arrive through
 * onWileDirectMsg; both reach processByteMessage, which matches replies to pending ack callbacks
 * by transaction id. One lock object guards the shared reader and builder, so decoding and the
 * four SMART sync methods never interleave, and run must come before connectMqtt because it
 * creates the check handler.
 */
package rogo.iot.module.rogocoreimpl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.entity.IoTZigbeeDevice;
import rogo.iot.module.platform.entity.IoTZigbeeEndpoint;
import rogo.iot.module.platform.mqtt.IoTMqttConnectionCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.platform.mqtt.IoTMqttStatus;
import rogo.iot.module.platform.mqtt.IoTMqttSubcribeCallback;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.IoTMsgBlockNotifyReader;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.ack.reply.IReplyAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyDeviceAvailableAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyFirmwareInfoAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyLearnIrAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyLinkingDeviceSpotifyPairingAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyMeshNwkAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyPairRfDeviceAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyPairUnknownZigbeeDeviceAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyPairZigbeeRfDeviceAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplySelfTestResult;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplySyncStatusAck;
import rogo.iot.module.rogocoreimpl.app.ack.reply.ReplyWifiDeviceWaitingCfgAck;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.CloudSyncApi;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.message.EventCloudNotify;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.IoTMsgBlockBase;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

/**
 * This abstract connect to cloud by MQTT protocol
 * After connect it subscribe to topic and sync to cloud.
 */
public abstract class RogoSmartMqttAppService extends RogoAppServiceCore {
    private final String TAG = "RogoSmartMqttService";

    /**
     * Direct-path frames arrive with their header fields already split out, so they skip the
     * header parsing in subcribeCallback and go straight to the shared decoder; indexData plays
     * the same role as the byteIndex computed there.
     */
    @Override
    public void onWileDirectMsg(byte msgType, byte section, byte sectionExtra, byte fromType, String fromId, byte[] datas, int tid, int indexData) {
        processByteMessage(msgType, section, sectionExtra, fromType, fromId, datas, tid, indexData);
    }

    /**
     * Sets the builder's sender to this app's id, so every frame the sync methods build carries
     * it. It also creates the check handler that scheduleCheckMqtt and stop dereference, which is
     * why connectMqtt depends on run having been called first. The service_start flag set here is
     * cleared again in stop.
     */
    @Override
    public void run() {
        super.run();
        ILogR.D(TAG, "AppID:" + getAppIdHex());
        AppPref.instance().setBoolean("service_start", true);
        msgBlockBuilder.setSender(getAppId());
        handlerCheckMqtt = IoTPlatform.facRunnableHandler();
    }

    @Override
    public boolean isDeviceIot() {
        return false;
    }

    /**
     * The stored state is reset to ConnectionLost so that, after the next sign-in, the first
     * Connected report takes the default branch of mqttConnectionCallback and fires
     * onMqttStatus(true), which subscribes the topics again. The handler is closed and dropped, so
     * connectMqtt fetches and registers a fresh one.
     */
    @Override
    protected void signOutInternal() {
        ILogR.D(TAG, "signOutInternal");
        super.signOutInternal();
        firstTime = true;
        mRogoMqttStatus = IoTMqttStatus.ConnectionLost;
        stopLocalNwk();
        if (mqttHandler != null) {
            mqttHandler.close();
            mqttHandler = null;
        }
    }

    /**
     * Both publish methods return false when no handler exists, that is before connectMqtt or
     * after sign-out or stop. They differ only in the flag passed to publishMsg: false here and
     * true in publishMqttWithQueue.
     */
    @Override
    protected boolean publishMqtt(String topic, byte[] message) {
        if (mqttHandler == null) return false;
        return mqttHandler.publishMsg(topic, message, false);
    }

    @Override
    protected boolean publishMqttWithQueue(String topic, byte[] message) {
        if (mqttHandler == null) return false;
        return mqttHandler.publishMsg(topic, message, true);
    }

    @Override
    protected IoTMqttHandler getMqtt() {
        return mqttHandler;
    }

    /**
     * A missing handler counts as not ready; otherwise readiness is whatever the handler reports.
     */
    @Override
    public boolean isMqttReady() {
        if (mqttHandler != null) {
            return mqttHandler.isReady();
        }
        return false;
    }

    /**
     * Last status seen by mqttConnectionCallback, kept so repeated reports can be suppressed.
     * Because it starts at Reconnecting, the first Connected status counts as a change and reaches
     * onMqttStatus(true).
     */
    private IoTMqttStatus mRogoMqttStatus = IoTMqttStatus.Reconnecting;
    /**
     * Receives messages from every subscribed topic. The first byte selects the path: zero is
     * dropped, the binary command types are decoded in place, and any other first byte is treated
     * as text JSON on the cloud event path.
     */
    private final IoTMqttSubcribeCallback subcribeCallback = new IoTMqttSubcribeCallback() {
        @Override
        public void onMqttMsg(String topic, byte[] message) {
            // Payloads of two bytes or fewer are ignored entirely, so an empty message never
            // reaches the index reads below.
            if (message.length > 2) {
                IoTMsgBlockReader.debugPayload(message);
                switch (message[IoTMsgBlockBase.INDEX_MSG_TYPE_0]) {
                    case 0:
                        break;
                    case IoTMsgCmdType.SET_UNACK:
                    case IoTMsgCmdType.SET_ACK:
                    case IoTMsgCmdType.CONFIRM_SET_ACK_RECEIVED:
                    case IoTMsgCmdType.GET:
                    case IoTMsgCmdType.NOTIFY_MSG:
                    case IoTMsgCmdType.NOTIFY_SUCCESS:
                    case IoTMsgCmdType.NOTIFY_FAILURE: {
                        // The header fields read below run up to the sender size byte, so shorter
                        // frames are dropped rather than read past their end.
                        if (message.length < 11) {
                            break;
                        }
                        // The two port bytes are zeroed in the buffer itself before it is handed
                        // on, so the decoder sees zero there for every frame that came over MQTT.
                        message[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_5] = 0;
                        message[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_6] = 0;
                        // The transaction id is the unsigned 16-bit value built from the two tid
                        // bytes. processByteMessage uses it to find the ack callback that was
                        // registered when the request was sent.
                        int tid = ByteUtil.getUShort(message[IoTMsgBlockBase.INDEX_TID_7], message[IoTMsgBlockBase.INDEX_TID_8]);
                        int byteIndex = IoTMsgBlockBase.INDEX_SENDER_DATA_11;
                        int lengthSender = ByteUtil.getUByte2Int(message[IoTMsgBlockBase.INDEX_SENDER_SIZE_10]);
                        // Rejects a sender length that would run past the end of the buffer.
                        // Example: if the sender data starts four bytes before the end of the
                        // frame, a sender length of 4 is accepted and 5 is dropped.
                        if (lengthSender < 0 || lengthSender > message.length - byteIndex) {
                            break;
                        }
                        // The sender id becomes a hex string with two characters per byte. Three
                        // sender bytes give six characters, and byteIndex ends three bytes later,
                        // on the first payload byte after the sender; that offset is passed on as
                        // the payload start.
                        StringBuilder fromId = new StringBuilder();
                        for (int i = 0; i < lengthSender; i++) {
                            fromId.append(ByteUtil.byteToHex(message[byteIndex]));
                            byteIndex++;
                        }
                        processByteMessage(message[IoTMsgBlockBase.INDEX_MSG_TYPE_0], message[IoTMsgBlockBase.INDEX_MSG_SECTION_1],
                            message[IoTMsgBlockBase.INDEX_MSG_SECTION_EXTRA_2],
                            message[IoTMsgBlockBase.INDEX_SENDER_FROM_9], fromId.toString(), message, tid, byteIndex);
                        break;
                    }
                    // Text payloads are parsed only on topics whose name contains evt. Events
                    // marked as coming from this app id are not passed to the cloud sync handler.
                    default:
                        ILogR.D(TAG, topic + ":onMessageArrive::");
                        try {
                            if (topic.contains("evt")) {
                                String mqttMsg = new String(message);
                                EventCloudNotify eventCloudNotify = getJson().fromJson(mqttMsg, EventCloudNotify.class);
                                if (eventCloudNotify.isNotFromThisApp(getAppIdHex())) {
                                    getCloudSyncApi().handleEventMessage(eventCloudNotify);
                                }
                            }
                        } catch (Exception e) {
                            ILogR.E(TAG, "onMessageArrive", e);
                        }
                        break;
                }
            }
        }

        @Override
        public void onSubcribeError(String topic, String error) {

        }
    };

    /**
     * While the stored state is Connected, a new Connected is ignored and anything else fires
     * onMqttStatus(false); from any other stored state, every report fires onMqttStatus. Example:
     * Connected then Reconnecting gives false, Reconnecting then Reconnecting gives false again,
     * and ConnectionLost then Connected gives true.
     */
    private final IoTMqttConnectionCallback mqttConnectionCallback = status -> {
        ILogR.D(TAG, "onMqttStateChange", status);
        switch (mRogoMqttStatus) {
            case Connected:
                mRogoMqttStatus = status;
                if (status != IoTMqttStatus.Connected) {
                    onMqttStatus(false);
                }
                break;
            default:
                mRogoMqttStatus = status;
                onMqttStatus(status == IoTMqttStatus.Connected);
                break;
        }
    };

    /**
     * A single decoder is reused for every notify frame. Each case calls loadMsg on this one
     * instance before reading, so two frames decoded at once would interfere with each other; all
     * use therefore happens under the object lock.
     */
    IoTMsgBlockNotifyReader msgBlockNotifyReader = new IoTMsgBlockNotifyReader();
    /**
     * Lock shared by processByteMessage and the four sync methods; it guards the shared reader and
     * msgBlockBuilder. Java monitors are reentrant, so the smart-sync callbacks can call the sync
     * methods while processByteMessage already holds the lock.
     */
    private final Object object = new Object();

    /**
     * Dispatches one frame by type, then section, then section extra. Most branches turn the
     * payload into a reply object and hand it to the callback registered under tid; when no
     * callback is found, the frame is dropped with an early return. Unknown types, sections or
     * extras fall through with no effect.
     */
    private void processByteMessage(byte msgType, byte section, byte sectionExtra, byte senderType, String senderId, byte[] msg, int tid, int indexStart) {
        ILogR.D(TAG, "processByteMessage", indexStart);
        synchronized (object) {
            switch (msgType) {
                case IoTMsgCmdType.CONFIRM_SET_ACK_RECEIVED: {
                    // Queued message reached its target
                    AckStatusCallback ackStatus = getAckMsgHandler().getAckStatus(tid, AckStatusCallback.class, false);
                    // A confirm for a tid with no pending callback is dropped.
                    if (ackStatus == null) {
                        return;
                    }
                    ackStatus.onStatus(ackStatus.getAckId(), IoTAckStatus.Delivered, 0);
                    break;
                }
                case IoTMsgCmdType.NOTIFY_MSG:
                    // Every notify section reads through this reader, so loadMsg must run before
                    // any section-specific read.
                    msgBlockNotifyReader.loadMsg(senderId, tid, indexStart, msg);
                    msgBlockNotifyReader.debugPayload();
                    switch (section) {
                        case IoTMsgCmdSection.MESH: {
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.MESH___AVAILABLE_INFO: {
                                    ILogR.D(TAG, "STATUS_NOTIFY:MESH_GET_NEXT_ADDRESS_AVAILABLE");
                                    // The next free mesh address comes from the command data
                                    // short. The gateway is identified by hex id when the frame
                                    // carries one and by eid otherwise, and it must exist in the
                                    // local database before a reply is sent.
                                    int nextAddress = msgBlockNotifyReader.getMsgCmdDataShort();
                                    String deviceId = msgBlockNotifyReader.readCheckHexId();
                                    RogoDevice mesh = null;
                                    if (deviceId == null) {
                                        int meshEid = msgBlockNotifyReader.readCheckEid();
                                        ILogR.D(TAG, "eid", meshEid);
                                        mesh = RogoApp.dao().getItem(RogoDevice.class, "eid", meshEid);
                                    } else {
                                        ILogR.D(TAG, "deviceId", deviceId);
                                        mesh = RogoApp.dao().getItem(RogoDevice.class, "uuid", deviceId);
                                    }
                                    if (mesh != null) {
                                        AckMsgCallback ackMsgStatus = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, false);
                                        if (ackMsgStatus == null) {
                                            return;
                                        }
                                        ackMsgStatus.onAckReplied(new ReplyMeshNwkAck(mesh.getUuid(), nextAddress));
                                    } else {
                                        ILogR.D(TAG, "not found gateway", "deviceId", deviceId, "nextAddress", nextAddress);
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        case IoTMsgCmdSection.IR: {
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.IR___AVAILABLE_INFO: {
                                    int irEid = msgBlockNotifyReader.readCheckEid();
                                    RogoDevice irHubDevice = RogoApp.dao().getItem(RogoDevice.class, "eid", irEid);
                                    if (irHubDevice != null) {
                                        AckMsgCallback irDeviceCheckStatus = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, false);
                                        if (irDeviceCheckStatus == null) {
                                            ILogR.D(TAG, "Not found AckReplyStatus");
                                            return;
                                        }
                                        // The reply carries the hub's uuid plus the two raw
                                        // command data values taken from the frame header.
                                        irDeviceCheckStatus.onAckReplied(new ReplyDeviceAvailableAck(irHubDevice.getUuid(), msgBlockNotifyReader.getMsgCmdData1(), msgBlockNotifyReader.getMsgCmdData2()));
                                    } else {
                                        ILogR.D(TAG, "Not found device with eid", irEid);
                                    }
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.IR___LEARN_RAW_DATA: {
                                    // If the learned raw data cannot be read, processing ends
                                    // before any callback lookup.
                                    ReplyLearnIrAck replyLearnIrAckRaw = msgBlockNotifyReader.readNotifyIrDataLearned();
                                    if (replyLearnIrAckRaw == null) {
                                        return;
                                    }
                                    AckMsgCallback irLearnStatus = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, true);
                                    if (irLearnStatus == null) {
                                        return;
                                    }
                                    irLearnStatus.onAckReplied(replyLearnIrAckRaw);
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.IR___PROTOCOL_DETECTED: {
                                    ILogR.D(TAG, "protocol_detected: ", ByteUtil.bytesToHex(msg));
                                    // Reads the protocol block, the attribute list and the
                                    // optional raw learned data, in that order. Without a protocol
                                    // block, the frame produces no reply.
                                    int[] protocolInfo = msgBlockNotifyReader.readCheckProtocolInfo();
                                    int[] attrInfos = msgBlockNotifyReader.readCheckAttrs();
                                    ReplyLearnIrAck rawIR = msgBlockNotifyReader.readNotifyIrDataLearned();
                                    ILogR.D(TAG, "protocolInfo or attr", Arrays.toString(protocolInfo), Arrays.toString(attrInfos), new JsonUtils().toJson(rawIR));
                                    if (protocolInfo != null) {
                                        ArrayList<int[]> attrInfoList = new ArrayList<>();
                                        if (attrInfos != null) {
                                            // One attribute-info block is read for each listed
                                            // attribute, stopping at the first missing block, so
                                            // attrInfoList can end up with fewer entries than
                                            // attrInfos.
                                            for (int i = 0; i < attrInfos.length; i++) {
                                                int[] attrInfo = msgBlockNotifyReader.readCheckBlockAttrInfo();
                                                if (attrInfo == null) {
                                                    break;
                                                }
                                                attrInfoList.add(attrInfo);
                                            }
                                        }
                                        AckMsgCallback ackStatus = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, true);
                                        if (ackStatus == null) {
                                            ILogR.D(TAG, "irLearnStatus2 null");
                                            return;
                                        }
                                        // When no raw data came with the detection, an empty reply
                                        // is created so the detected protocol can still be
                                        // returned.
                                        if (rawIR == null) {
                                            rawIR = new ReplyLearnIrAck();
                                        }
                                        IoTIrProtocolInfo irProtocol = new IoTIrProtocolInfo();
                                        // Only positions 2 and 4 of the protocol block are used,
                                        // as device type and manufacturer. The protocol number
                                        // comes from the command data short and is also copied
                                        // onto the reply itself.
                                        irProtocol.setDeviceType(protocolInfo[2]);
                                        irProtocol.setManufacturer(protocolInfo[4]);
                                        irProtocol.setAttrs(attrInfos);
                                        irProtocol.setAttrInfos(attrInfoList);
                                        irProtocol.setIrp(msgBlockNotifyReader.getMsgCmdDataShort());
                                        rawIR.setIrProtocol(irProtocol);
                                        rawIR.setProtocol(irProtocol.getIrp());
                                        ackStatus.onAckReplied(rawIR);
                                        ILogR.D(TAG, "IR_PROTOCOL_DETECTED ", irProtocol.getIrp());
                                    }
                                }
                                break;
                                case IoTMsgCmdSectionExtra.IR___DATA_LEARNED: {
                                    ILogR.D(TAG, "IR_DATA_LEARNED: ", "replyLearnIrAckRaw", ByteUtil.bytesToHex(msg));
                                    ReplyLearnIrAck replyLearnIrAckRaw = msgBlockNotifyReader.readNotifyIrDataLearned();
                                    if (replyLearnIrAckRaw == null) {
                                        return;
                                    }
                                    AckMsgCallback irLearnStatus = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, true);
                                    if (irLearnStatus == null) {
                                        return;
                                    }
                                    irLearnStatus.onAckReplied(replyLearnIrAckRaw);
                                    ILogR.D(TAG, "IR_DATA_LEARNED: ", "replyLearnIrAckRaw");
                                }
                                break;
                            }
                            break;
                        }
                        case IoTMsgCmdSection.ZIGBEE:
                        case IoTMsgCmdSection.RF: {
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.ZIGBEE_RF___AVAILABLE_INFO: {
                                    ILogR.D(TAG, "STATUS_NOTIFY:ZIGBEE_CHECK_AVAILABLE");
                                    // An availability reply needs a device uuid. A hex id in the
                                    // frame is used directly; otherwise the eid is looked up
                                    // locally, and if neither yields an id no callback is called.
                                    String hexIdIr = msgBlockNotifyReader.readCheckHexId();
                                    ILogR.D(TAG, "HEX_ID ", hexIdIr);
                                    if (hexIdIr == null) {
                                        int eid = msgBlockNotifyReader.readCheckEid();
                                        RogoDevice zbDevice = RogoApp.dao().getItem(RogoDevice.class, "eid", eid);
                                        if (zbDevice != null) {
                                            hexIdIr = zbDevice.getUuid();
                                        }
                                        ILogR.D(TAG, "HEX_ID == null ");
                                    }
                                    if (hexIdIr != null) {
                                        AckMsgCallback ackMsgStatus = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, false);
                                        if (ackMsgStatus == null) {
                                            return;
                                        }
                                        ILogR.D(TAG, "Call replied");
                                        ackMsgStatus.onAckReplied(new ReplyDeviceAvailableAck(hexIdIr));
                                    } else {
                                        ILogR.D(TAG, "this zigbeeGateway is not exist int database");
                                    }
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.ZIGBEE_RF___NEW_DEVICE_MODEL_PAIRED: {
                                    ILogR.D(TAG, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED", tid);
                                    // The paired count comes from the first command data value. A
                                    // count above 10 drops the whole frame before the callback
                                    // lookup.
                                    int numberDevicePaired = msgBlockNotifyReader.getMsgCmdData1Int();
                                    if (numberDevicePaired > 10) {
                                        break;
                                    }
                                    ILogR.D(TAG, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED numberDevicePaired", numberDevicePaired);
                                    AckMsgCallback ackMsgNewModelPairCallback = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, true);
                                    if (ackMsgNewModelPairCallback == null) {
                                        return;
                                    }
                                    // Zigbee frames carry one block group per device: the hex id
                                    // (falling back to the MAC), the product id and the network
                                    // address. The loop stops at the first group with no id, or
                                    // with neither a product id nor a positive address, because
                                    // Java binds && before ||.
                                    if (section == IoTMsgCmdSection.ZIGBEE) {
                                        for (int i = 0; i < numberDevicePaired; i++) {
                                            String hexId = msgBlockNotifyReader.readCheckHexId();
                                            if (hexId == null) {
                                                hexId = msgBlockNotifyReader.readCheckMac();
                                            }
                                            String productId = msgBlockNotifyReader.readCheckStringId();
                                            ILogR.D(TAG, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED productId", productId);
                                            int nwkAddr = msgBlockNotifyReader.readCheckBlockShort();
                                            if (hexId == null || productId == null && nwkAddr < 1) {
                                                break;
                                            } else {
                                                ILogR.D(TAG, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED", hexId, productId, nwkAddr);
                                                ackMsgNewModelPairCallback.onAckReplied(new ReplyPairZigbeeRfDeviceAck(hexId, productId, nwkAddr));
                                            }
                                        }
                                    } else {
                                        // RF frames instead carry, for each device, a name, a
                                        // manufacturer, a device info block, attributes and a
                                        // product id. Info positions 0, 1 and 2 go before the name
                                        // and manufacturer in the IoTPairedRfDevice constructor,
                                        // and position 3 goes after them.
                                        for (int i = 0; i < numberDevicePaired; i++) {
                                            String pairingDeviceName = msgBlockNotifyReader.readCheckPairingDeviceName();
                                            String pairingDeviceManufacturer = msgBlockNotifyReader.readCheckPairingDeviceManufacturerName();
                                            int[] pairingRFDeviceInfo = msgBlockNotifyReader.readCheckBlockPairingRfDeviceInfo();
                                            int[] attrInfos = msgBlockNotifyReader.readCheckAttrs();
                                            String productId = msgBlockNotifyReader.readCheckStringId();
                                            ILogR.D(TAG, "STATUS_NOTIFY:RF_NEW_DEVICE_UNKNOWN_MODEL_PAIRED", pairingDeviceName, pairingDeviceManufacturer, Arrays.toString(attrInfos), Arrays.toString(pairingRFDeviceInfo));
                                            if (ackMsgNewModelPairCallback != null) {
                                                ackMsgNewModelPairCallback.onAckReplied(new ReplyPairRfDeviceAck(new IoTPairedRfDevice(pairingRFDeviceInfo[0], pairingRFDeviceInfo[1], pairingRFDeviceInfo[2], pairingDeviceName, pairingDeviceManufacturer, pairingRFDeviceInfo[3], attrInfos, productId)));
                                            }
                                        }
                                    }
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.ZIGBEE_RF___NEW_DEVICE_UNKNOWN_MODEL_PAIRED: {
                                    int numberDeviceUnknownModelPaired = msgBlockNotifyReader.getMsgCmdData1Int();
                                    ILogR.D(TAG, "STATUS_NOTIFY:ZIGBEE_RF___NEW_DEVICE_UNKNOWN_MODEL_FOUND", numberDeviceUnknownModelPaired);

                                    AckMsgCallback ackMsgNewDeviceUnknownModelCallback = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, true);
                                    if (ackMsgNewDeviceUnknownModelCallback == null) {
                                        ILogR.D(TAG, "not found AckMsgCallback");
                                        return;
                                    }
                                    if (numberDeviceUnknownModelPaired > 10) {
                                        break;
                                    }
                                    // Unlike the model-paired case, the callback is looked up
                                    // before the count check here. Only the Zigbee section is
                                    // decoded, so RF frames of this kind produce no reply.
                                    if (section == IoTMsgCmdSection.ZIGBEE) {
                                        for (int i = 0; i < numberDeviceUnknownModelPaired; i++) {
                                            String mac = msgBlockNotifyReader.readCheckMac();
                                            String pairingDeviceName = msgBlockNotifyReader.readCheckPairingDeviceName();
                                            String pairingDeviceManufacturer = msgBlockNotifyReader.readCheckPairingDeviceManufacturerName();
                                            int[] pairingZigbeeDeviceInfo = msgBlockNotifyReader.readCheckBlockPairingZigbeeDeviceInfo();
                                            // The device info block supplies, by position, the two
                                            // constructor values (0 and 1), then profile id,
                                            // status, device version and manufacturer code (2 to
                                            // 5). Position 7 gives the endpoint count that sizes
                                            // the endpoint array.
                                            IoTZigbeeDevice pairingZigbeeDevice = new IoTZigbeeDevice(pairingZigbeeDeviceInfo[0], ByteUtil.hexToBytes(mac), pairingZigbeeDeviceInfo[1]);
                                            pairingZigbeeDevice.setName(pairingDeviceName);
                                            pairingZigbeeDevice.setManufacturer(pairingDeviceManufacturer);
                                            pairingZigbeeDevice.setProfileId(pairingZigbeeDeviceInfo[2]);
                                            pairingZigbeeDevice.setStatus(pairingZigbeeDeviceInfo[3]);
                                            pairingZigbeeDevice.setDeviceVersion(pairingZigbeeDeviceInfo[4]);
                                            pairingZigbeeDevice.setManufacturerCode(pairingZigbeeDeviceInfo[5]);
                                            int numberEndpoint = pairingZigbeeDeviceInfo[7];
                                            // Endpoint blocks are read until the reader returns
                                            // null. Each block holds endpoint, status, in-cluster
                                            // count, in-clusters, out-cluster count, out-clusters.
                                            // Example: {1, 0, 2, 6, 8, 1, 25} gives endpoint 1,
                                            // status 0 and in-clusters [6, 8], with idx moving
                                            // from 3 to 5; the out count 1 is read at index 5,
                                            // giving out-clusters [25].
                                            int[] endpointInfo = msgBlockNotifyReader.readCheckBlockPairingZigbeeEndpointInfo();
                                            IoTZigbeeEndpoint[] zigbeeEndpoints = new IoTZigbeeEndpoint[numberEndpoint];
                                            int idxEndpoint = 0;
                                            while (endpointInfo != null) {
                                                int endpoint = endpointInfo[0];
                                                int status = endpointInfo[1];
                                                IoTZigbeeEndpoint zigbeeEndpoint = new IoTZigbeeEndpoint(endpoint);
                                                zigbeeEndpoints[idxEndpoint] = zigbeeEndpoint;
                                                idxEndpoint++;
                                                zigbeeEndpoint.setStatus(status);
                                                int[] inClusters = new int[endpointInfo[2]];
                                                int idx = 3;
                                                for (int cnt = 0; cnt < inClusters.length; cnt++) {
                                                    inClusters[cnt] = endpointInfo[idx];
                                                    idx++;
                                                }
                                                int[] outCluster = new int[endpointInfo[idx]];
                                                idx++;
                                                for (int cnt = 0; cnt < outCluster.length; cnt++) {
                                                    outCluster[cnt] = endpointInfo[idx];
                                                    idx++;
                                                }
                                                zigbeeEndpoint.setInClusters(inClusters);
                                                zigbeeEndpoint.setOutClusters(outCluster);
                                                endpointInfo = msgBlockNotifyReader.readCheckBlockPairingZigbeeEndpointInfo();
                                            }
                                            pairingZigbeeDevice.setEndpoints(zigbeeEndpoints);
                                            if (ackMsgNewDeviceUnknownModelCallback != null) {
                                                ackMsgNewDeviceUnknownModelCallback.onAckReplied(new ReplyPairUnknownZigbeeDeviceAck(pairingZigbeeDevice));
                                            }
                                            ILogR.D(TAG, "STATUS_NOTIFY:ZIGBEE_NEW_DEVICE_UNKNOWN_MODEL_PAIRED", getJson().toJson(pairingZigbeeDevice));
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case IoTMsgCmdSection.STATE: {
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.STATE___DEVICE_RPT: {
                                    ILogR.D(TAG, "processByteMessage:STATE___DEVICE_RPT", ByteUtil.bytesToHex(msg));
                                    // Device reports go to the service callback without any ack
                                    // lookup.
                                    msgBlockNotifyReader.readStateReport(getRogoAppServiceCallback());
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.STATE___DEVICE:
                                case IoTMsgCmdSectionExtra.STATE___DEVICE_EVENT:
                                case IoTMsgCmdSectionExtra.STATE___DEVICE_ATTR: {
                                    ILogR.D(TAG, "STATUS_NOTIFY:STATE_DEVICE_ATTR after ping state", ByteUtil.bytesToHex(msg));
                                    // The callback found by tid, which may be null, is passed to
                                    // the reader together with the service callback.
                                    AckStatusCallback ackStatus = getAckMsgHandler().getAckStatus(tid, AckStatusCallback.class, true);
                                    msgBlockNotifyReader.syncNotifyStateDeviceEid(getRogoAppServiceCallback(), ackStatus);
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.STATE___SENSORLOG: {
                                    ILogR.D(TAG, "STATUS_NOTIFY:STATE_DEVICE_SENSORLOG");
                                    msgBlockNotifyReader.syncSensorData(getRogoAppServiceCallback());
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.STATE___DEVICE_RPT_DEPRECATED: {
                                    msgBlockNotifyReader.readStateReportDeprecated();
                                    break;
                                }
                            }
                            break;
                        }
                        case IoTMsgCmdSection.SMART: {
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.SMART___CHECK_SYNC: {
                                    ILogR.D(TAG, "STATUS_NOTIFY:SMART_CHECK_SYNC");
                                    // For each cmd or trigger the reader reports, status 0 sends
                                    // an unbind frame and any other status sends the bind frame
                                    // again. These sends pass a null ack callback, so no reply is
                                    // awaited.
                                    msgBlockNotifyReader.readSmartCheckSyncNotify(new IoTMsgBlockNotifyReader.SmartCheckSyncCallback() {
                                        @Override
                                        public void onSmartCmdStatus(RogoSmartCmd rogoSmartCmd, int smid, int[] smidEids, int status) {
                                            // by the eid the device reported: with status 0 the app has no cmd
                                            int[] cachingInfo = RogoApp.getCachingInfo(smidEids[0]);
                                            if (status == 0) {
                                                syncSmartCmdRemovedToDevice(cachingInfo, smid,
                                                    null);
                                            } else {
                                                syncSmartCmdToDevice(cachingInfo, rogoSmartCmd, smid, null);
                                            }
                                        }

                                        @Override
                                        public void onSmartTriggerStatus(RogoSmartTrigger rogoSmartTrigger, int smid, int[] smidEid, int status) {
                                            int[] cachingInfo = RogoApp.getCachingInfo(smidEid[0]);
                                            if (status == 0) {
                                                syncTriggerRemovedToDevice(cachingInfo, smid, null);
                                            } else {
                                                // The trigger is sent again together with its smart
                                                // and with the other trigger of the same smart,
                                                // found by smart id and the other type;
                                                // syncTriggerToDevice folds both into the trigger
                                                // key.
                                                RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartTrigger.getSmartId());
                                                RogoSmartTrigger currTriggerOther = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, rogoSmartTrigger.getSmartId(), rogoSmartTrigger.getOtherType());
                                                syncTriggerToDevice(cachingInfo, rogoSmart, rogoSmartTrigger, currTriggerOther, null);
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                            break;
                        }
                        case IoTMsgCmdSection.DEVICE: {
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.DEVICE___WAITING_CFG: {
                                    ReplyWifiDeviceWaitingCfgAck replyWifiDeviceWaitingCfgAck = msgBlockNotifyReader.getReplyDeviceWifiWaitingCfg();
                                    ILogR.D(TAG, "replyWifiDeviceWaitingCfgAck", getJson().toJson(replyWifiDeviceWaitingCfgAck));
                                    if (replyWifiDeviceWaitingCfgAck != null) {
                                        // Wi-Fi waiting-config replies are matched by the device
                                        // code in upper case rather than by tid, so the waiting
                                        // request must have registered its callback under that
                                        // upper-case code.
                                        AckMsgCallback ackMsgCallback = getAckMsgHandler().getAckStatus(replyWifiDeviceWaitingCfgAck.getCode().toUpperCase(), AckMsgCallback.class, true);
                                        if (ackMsgCallback == null) {
                                            return;
                                        }
                                        ackMsgCallback.onAckReplied(replyWifiDeviceWaitingCfgAck);
                                    }
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.DEVICE___SELF_TEST:
                                case IoTMsgCmdSectionExtra.DEVICE___SELF_TEST_NWK: {
                                    // Both self-test extras share one reply parser and the
                                    // tid-matched callback.
                                    ReplySelfTestResult replySelfTestResult = msgBlockNotifyReader.getReplySelfTestResult();
                                    if (replySelfTestResult != null) {
                                        AckMsgCallback ackMsgCallback = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, true);
                                        if (ackMsgCallback == null) {
                                            return;
                                        }
                                        ackMsgCallback.onAckReplied(replySelfTestResult);
                                    } else {
                                        ILogR.D(TAG, "replySelfTestResult failure by null");
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case IoTMsgCmdSection.CONFIG: {
                            ILogR.D(TAG, "STATUS_NOTIFY:WILE SETTING ", ByteUtil.bytesToHex(msg));
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.CONFIG___OTA_PROGRESS_INFO: {
                                    // OTA progress goes straight to the service callback with the
                                    // sender id, the status from the first data value and the
                                    // progress short; no ack is involved.
                                    byte status = msgBlockNotifyReader.getMsgCmdData1();
                                    String id = msgBlockNotifyReader.getSender();
                                    int progress = msgBlockNotifyReader.readCheckBlockShort();
                                    ILogR.D(TAG, "STATUS_NOTIFY:WILE OTA_PROGRESS_INFO ", ByteUtil.bytesToHex(msg));
                                    ILogR.D(TAG, "STATUS_NOTIFY:WILE status ", status);
                                    ILogR.D(TAG, "STATUS_NOTIFY:WILE deviceId ", id);
                                    ILogR.D(TAG, "STATUS_NOTIFY:WILE progress ", progress);
                                    rogoAppServiceCallback.onOtaEvent(id, status, progress);
                                    break;
                                }
                                case IoTMsgCmdSectionExtra.CONFIG___VER_INFO_DEPRECATED: {
                                    String deviceId = msgBlockNotifyReader.getSender();
                                    ILogR.D(TAG, "STATUS_NOTIFY:WILE deviceId ", deviceId, tid);

                                    int versionType = msgBlockNotifyReader.getMsgCmdData1();

                                    ILogR.D(TAG, "STATUS_NOTIFY:WILE versionType ", versionType);
                                    // The version bytes are turned into text with the platform
                                    // default charset and then wrapped in the firmware reply.
                                    byte[] version = msgBlockNotifyReader.readCheckVersion();
                                    AckMsgCallback<IReplyAck> settingVerAck = getAckMsgHandler().getAckStatus(tid, AckMsgCallback.class, true);
                                    if (settingVerAck != null) {
                                        settingVerAck.onAckReplied(new ReplyFirmwareInfoAck(new String(version)));
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case IoTMsgCmdSection.MEDIA: {
                            switch (sectionExtra) {
                                case IoTMsgCmdSectionExtra.MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT: {
                                    ILogR.D(TAG, "NOTIFY_MSG:MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT");
                                    // The callback is looked up before the blocks are read. A
                                    // reply is sent only when the hex id, Spotify id, name and
                                    // callback are all present, and the callback is then cast to
                                    // AckMsgCallback to deliver the pairing details.
                                    AckStatusCallback ackStatusCallback = getAckMsgHandler().getAckStatus(tid, AckStatusCallback.class, false);
                                    String pairingHexId = msgBlockNotifyReader.readCheckHexId();
                                    String spotifyId = msgBlockNotifyReader.readCheckStringId();
                                    String spotifyName = msgBlockNotifyReader.readCheckString();
                                    ILogR.D(TAG, "NOTIFY_MSG:spotifyId", spotifyId, "pairingHexId", pairingHexId, "spotifyName", spotifyName, "ackStatusCallback != null", ackStatusCallback != null);
                                    if (pairingHexId != null && spotifyId != null && spotifyName != null && ackStatusCallback != null) {
                                        ((AckMsgCallback) ackStatusCallback).onAckReplied(new ReplyLinkingDeviceSpotifyPairingAck(pairingHexId, spotifyId, spotifyName));
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                case IoTMsgCmdType.NOTIFY_SUCCESS:
                case IoTMsgCmdType.NOTIFY_FAILURE: {
                    // Success and failure notifications complete a request by tid.
                    ILogR.D(TAG, "REP_ACK_NOTIFY:", String.format("%02x", msgType));

                    msgBlockNotifyReader.loadMsg(senderId, tid, indexStart, msg);
                    String id = msgBlockNotifyReader.readCheckHexId();
                    AckStatusCallback ackStatus = getAckMsgHandler().getAckStatus(tid, AckStatusCallback.class, false);
                    if (ackStatus == null) {
                        ILogR.D(TAG, "REP_ACK_NOTIFY:ackStatus not found , ", tid);
                        return;
                    }
                    // A callback flagged isClear is removed from the handler before it is
                    // notified, so the same tid cannot match it again.
                    if (ackStatus.isClear()) {
                        getAckMsgHandler().removeAckReplyStatus(ackStatus.getAckId());
                    }
                    // With a device hex id, only an AckMsgCallback is answered, with a per-device
                    // sync status. Without one, the generic status carries success or failure plus
                    // the command data short as its value.
                    if (id != null) {
                        if (ackStatus instanceof AckMsgCallback) {
                            ILogR.D(TAG, "wtf here");
                            ReplySyncStatusAck replySyncStatusAck = new ReplySyncStatusAck(id, msgType == IoTMsgCmdType.NOTIFY_SUCCESS);
                            ((AckMsgCallback) ackStatus).onAckReplied(replySyncStatusAck);
                        }
                    } else {
                        ILogR.D(TAG, "wtf here : success :", msgType == IoTMsgCmdType.NOTIFY_SUCCESS, msgBlockNotifyReader.getMsgCmdDataShort());
                        ackStatus.onStatus(ackStatus.getAckId(), msgType == IoTMsgCmdType.NOTIFY_SUCCESS ? IoTAckStatus.RepliedStatusSuccess : IoTAckStatus.RepliedStatusFailure, msgBlockNotifyReader.getMsgCmdDataShort());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds a SMART bind-cmd SET_ACK frame under a fresh tid and sends it toward cachingInfo[1].
     * The header block passes the smid and cachingInfo[0], [1] and [3] in the eid, root eid and
     * Prtc slots, along with the filter and the command count; one element block follows for each
     * command entry.
     */
    protected void syncSmartCmdToDevice(int[] cachingInfo, RogoSmartCmd smartCmd, int smid, AckStatusCallback ackStatusCallback) {
        synchronized (object) {
            int smartCmdSmid = getTid();

            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___BIND_CMD, smartCmdSmid);
            msgBlockBuilder.addBlockSmidEidRooteidPrtcFilterCmdsize(smid, cachingInfo[0], cachingInfo[1], cachingInfo[3], smartCmd.getFilter(), smartCmd.getCmds().size());
            for (Map.Entry<Integer, IoTTargetCmd> entry : smartCmd.getCmds().entrySet()) {
                IoTTargetCmd targetCmd = entry.getValue();
                // Each element array has room for the command values plus three more slots and is
                // passed whole to addBlockAttrValueReverseDelayElm.
                int[] elmCmd = new int[targetCmd.getCmd().length + 3];
                elmCmd[0] = entry.getKey(); //elm
                elmCmd[1] = targetCmd.getDelay(); // delay1
                elmCmd[2] = targetCmd.getReversing(); // rollback
                int index = 0;
                for (int cmd : targetCmd.getCmd()) {
                    elmCmd[index] = cmd; // cmd value
                    index++;
                }
                elmCmd[index] = targetCmd.getReversing();
                index++;
                elmCmd[index] = targetCmd.getDelay(); // delay2
                index++;
                elmCmd[index] = entry.getKey(); // copy of elm
                msgBlockBuilder.addBlockAttrValueReverseDelayElm(elmCmd);
            }
            byte[] buffs = msgBlockBuilder.build();
            // When an ack callback is given, it receives the built payload and is enqueued under
            // the frame's tid before the send, so a reply that comes back quickly already finds it
            // in processByteMessage.
            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(buffs);
                enqueueAckStatus(smartCmdSmid, ackStatusCallback);
            }

            ILogR.D(TAG, "syncSmartCmdToDevice: ", ByteUtil.bytesToHex(buffs));
            executeDeviceEidCmdMqttPriority(cachingInfo[1], buffs, false);
        }
    }

    /**
     * Unbinding needs only the smid and the device eid; as in every sync method here, the frame
     * goes to the root eid in cachingInfo[1].
     */
    protected void syncSmartCmdRemovedToDevice(int[] cachingInfo, int smid, AckStatusCallback ackStatusCallback) {
        synchronized (object) {
            int smartCmdRemoveSmid = getTid();
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___UNBOUND_CMD, smartCmdRemoveSmid);
            msgBlockBuilder.addBlockSmidEid(smid, cachingInfo[0]);
            // send cmd to remove smart here
            byte[] buffs = msgBlockBuilder.build();
            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(buffs);
                enqueueAckStatus(smartCmdRemoveSmid, ackStatusCallback);
            }

            executeDeviceEidCmdMqttPriority(cachingInfo[1], buffs, false);
        }

    }

    /**
     * Builds a bind-trigger frame with its blocks in this order: key, element info, value,
     * optional extended element and value, optional mix device, time config and time job.
     */
    protected void syncTriggerToDevice(int[] cachingInfo, RogoSmart smart, RogoSmartTrigger smartTrigger, RogoSmartTrigger smartTriggerTrigger, AckStatusCallback ackStatusCallback) {
        synchronized (object) {
            int triggerSmid = getTid();
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___BIND_TRIGGER, triggerSmid);
            // A smart may have a second trigger, passed as smartTriggerTrigger, and the two mix
            // values form the key with the type 0 trigger first. Example: this trigger with type 0
            // and mix 5, plus an other trigger with mix 9, gives key (5, 9); with type 1 and mix 5
            // it gives (9, 5). With no other trigger, that side is 0.
            int triggerMix = smartTriggerTrigger != null ? smartTriggerTrigger.getMix() : 0;
            int trigger1 = 0;
            int trigger2 = 0;

            if (smartTrigger.getType() == 0) {
                trigger1 = smartTrigger.getMix();
                trigger2 = triggerMix;
            } else {
                trigger1 = triggerMix;
                trigger2 = smartTrigger.getMix();
            }
            msgBlockBuilder.addBlockTriggerKey(trigger1, trigger2);

            ILogR.D("syncTriggerToDevice: ", new JsonUtils().toJson(smart));
            msgBlockBuilder.addBlockTriggerElmInfo(smartTrigger.getType(), smart.getSmid(), smart.getType(), smart.getSubType(), cachingInfo[0], smartTrigger.getElm(), smartTrigger.getCondition(), smartTrigger.getCfm());
            msgBlockBuilder.addBlockAttrValue(smartTrigger.getValue());
            // The extended element and its value are added only when the trigger has an extended
            // value.
            if (smartTrigger.getValueExt() != null) {
                msgBlockBuilder.addBlockTriggerElmExtInfo(smartTrigger.getElmExt(), smartTrigger.getConditionExt());
                msgBlockBuilder.addBlockAttrValue(smartTrigger.getValueExt());
            }
            if (smartTriggerTrigger != null) {
                // The mix block names the other trigger's device eid and its root device eid. If
                // the root uuid is not in the database, the device's own eid fills both; if the
                // device itself is missing, no mix block is added.
                RogoDevice rogoDeviceMix = RogoApp.dao().getItem(RogoDevice.class, "uuid", smartTriggerTrigger.getDevId());
                if (rogoDeviceMix != null) {
                    RogoDevice rogoDeviceEpMix = RogoApp.dao().getItem(RogoDevice.class, "uuid", rogoDeviceMix.getRootUuid());
                    if (rogoDeviceEpMix == null) {
                        rogoDeviceEpMix = rogoDeviceMix;
                    }
                    msgBlockBuilder.addBlockTriggerMix(rogoDeviceMix.getEid(), rogoDeviceEpMix.getEid(), smartTriggerTrigger.getElm());
                }
            }

            msgBlockBuilder.addBlockTimeCfg(smartTrigger.getTimeCfg());
            msgBlockBuilder.addBlockTimeJob(smartTrigger.getTimeJob());
            byte[] payload = msgBlockBuilder.build();

            ILogR.D("syncTriggerToDevice: payload", ByteUtil.bytesToHex(payload));

            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(payload);
                enqueueAckStatus(triggerSmid, ackStatusCallback);
            }
            executeDeviceEidCmdMqttPriority(cachingInfo[1], payload, false);
        }

    }

    /**
     * Same as syncSmartCmdRemovedToDevice, but with the unbind-trigger extra.
     */
    protected void syncTriggerRemovedToDevice(int[] cachingInfo, int smid, AckStatusCallback ackStatusCallback) {
        synchronized (object) {
            int triggerRemoveSmid = getTid();
            msgBlockBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___UNBOUND_TRIGGER, triggerRemoveSmid);
            msgBlockBuilder.addBlockSmidEid(smid, cachingInfo[0]);
            byte[] buffs = msgBlockBuilder.build();
            if (ackStatusCallback != null) {
                ackStatusCallback.setPayload(buffs);
                enqueueAckStatus(triggerRemoveSmid, ackStatusCallback);
            }

            executeDeviceEidCmdMqttPriority(cachingInfo[1], buffs, false);
        }
    }

    @Override
    public String getParnerId() {
        // Prefers AppPref.getPartnerId and falls back to the stored app_partner_id preference;
        // returns null when both are absent.
        String partnerId = AppPref.getPartnerId();
        if (partnerId == null) {
            partnerId = AppPref.instance().getString("app_partner_id", null);
        }
        return partnerId;
    }

    boolean firstTime = true;
    /**
     * Delay between keep-alive checks, passed to postDelayed.
     */
    private final long INTERVAL_CHECK = 30 * 1000;

    /**
     * Disconnects and drops the handler, cancels any pending check, and clears service_start
     * before calling the base stop. Dropping the handler also ends the check loop, because
     * runnableCheckMqtt reschedules itself only while a handler exists.
     */
    @Override
    public void stop() {
        ILogR.D(TAG, "onDestroy", new Date().getTime(), getTimeServiceStart());
        if (mqttHandler != null) {
            mqttHandler.disconnect();
            mqttHandler = null;
        }
        handlerCheckMqtt.removeCallbacks(runnableCheckMqtt);
        AppPref.instance().setBoolean("service_start", false);
        super.stop();
    }

    /**
     * Single frame builder shared by the sync methods; every use happens under the object lock.
     */
    private IoTMsgBlockBuilder msgBlockBuilder = new IoTMsgBlockBuilder();

    private IoTRunnableHandler handlerCheckMqtt;
    /**
     * Asks the handler to keep its connection only when it reports not ready, then re-arms itself.
     * Once the handler is null, the loop stops.
     */
    private final Runnable runnableCheckMqtt = () -> {
        if (this.mqttHandler != null) {
            if (!this.mqttHandler.isReady()) {
                this.mqttHandler.checkKeepConnection();
            }
            scheduleCheckMqtt();
        }
    };

    private void scheduleCheckMqtt() {
        // Removing before posting keeps at most one check pending, so repeated connectMqtt calls
        // do not stack timers.
        handlerCheckMqtt.removeCallbacks(runnableCheckMqtt);
        handlerCheckMqtt.postDelayed(runnableCheckMqtt, INTERVAL_CHECK);
    }

    private IoTMqttHandler mqttHandler;

    @Override
    protected void connectMqtt() {
        String url = AppPref.getMqttUrl();
        String endpoint = AppPref.getMqttEndpoint();
        int port = AppPref.getMqttPort();
        String certFile = AppPref.getMqttEndpointCert();

        ILogR.D(TAG, "connectMqtt", port);
        IoTPlatform.logTracking("app:connectMqtt:"+port);

        // The handler is fetched and the connection callback registered only when none is held;
        // later calls connect again through the same handler.
        if (this.mqttHandler == null) {
            this.mqttHandler = IoTPlatform.getServiceMqttHandler();
            this.mqttHandler.registerConnectionCallback(this.mqttConnectionCallback);
        }

        this.mqttHandler.connect(this.getAppIdHex(), "ssl://" + endpoint + "." + url + ":" + port, this.getUserId(),
            this.getCloudSyncApi().getUserExtra().getCode(), certFile);
        this.scheduleCheckMqtt();
    }

    public void checkKeepMqttConnection() {
        if (mqttHandler != null) {
            mqttHandler.checkKeepConnection();
        }
    }

    IoTRunnableHandler handlerCheckSync = IoTPlatform.facRunnableHandler();
    /**
     * Runs the cloud check sync and, on completion, pulls data changes from the cloud whatever
     * isNeedSyncDataFromCloud says; a failure is only logged.
     */
    Runnable runnableCheckSync = () -> getCloudSyncApi().checkSync(new CloudSyncApi.CheckSyncListener() {
        @Override
        public void onCheckSyncCompleted(boolean isNeedSyncDataFromCloud) {
            ILogR.D(TAG, "onCheckSyncCompleted from MQTT status change", isNeedSyncDataFromCloud);
            getCloudSyncApi().syncDataChangeFromCloud();
        }

        @Override
        public void onFailure(int errorCode, String message) {
            ILogR.D(TAG, "checkSync", errorCode, message);
        }
    }, false, true);

    @Override
    public void onMqttStatus(boolean isOk) {
        IoTPlatform.logTracking("app:mqttConnectStatus:"+isOk);

        // On a good connection, subscribes three topics under the endpoint and partner id, all
        // handled by subcribeCallback. Example with user u and app id hex h: .../app/u/h/+ for
        // this app's subtopics, .../usr/u/rpt/state, and .../usr/u/+ for the user's direct
        // subtopics.
        if (isOk) {
            mqttHandler.subcribeTopic(getEndpoint() + "/" + AppPref.getPartnerId() + "/app/" + getCloudSyncApi().getUserId() + "/" + getAppIdHex() + "/+", subcribeCallback);
            mqttHandler.subcribeTopic(getEndpoint() + "/" + AppPref.getPartnerId() + "/usr/" + getCloudSyncApi().getUserId() + "/rpt/state", subcribeCallback);
            mqttHandler.subcribeTopic(getEndpoint() + "/" + AppPref.getPartnerId() + "/usr/" + getCloudSyncApi().getUserId() + "/+", subcribeCallback);

            AppPref.instance().setLong("last_announce_im_online", new Date().getTime());

            // The sync check runs 2000 after connecting. Any pending check is removed first, so
            // quick reconnects trigger only one.
            handlerCheckSync.removeCallbacks(runnableCheckSync);
            handlerCheckSync.postDelayed(runnableCheckSync, 2000);
            ILogR.D(TAG, "ApiGetStatesByLocation starting");
        }
        // The service callback is told about every status, good or bad.
        rogoAppServiceCallback.onCloudConnectionReady(isOk);
    }
}
