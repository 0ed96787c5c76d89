/*
 * Drives one directly connected device over a BLE client, BLE server or LAN link, depending on the
 * type passed to connect. Outgoing requests are built in the shared msgBuilder while holding
 * objectWrite, and write sends them only when the link reports ready. Incoming messages arrive
 * through wileDirectConnectionCallback, which loads the shared msgReader while holding objectRead.
 * It then routes notifications, ack and nack replies to stored callbacks, to the requestStatus map
 * or to the abstract hooks. Certificate uploads and mesh key writes take several messages, and
 * each ack sends the next one. connect must run before any other call, because until then
 * wileDirectConnection is null.
 */
package rogo.iot.share.directcore.wile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.directcore.wile.connection.WileDirectConnection;
import rogo.iot.share.directcore.wile.connection.WileDirectConnectionCallback;
import rogo.iot.share.directcore.wile.connection.ble.WileDirectBleConnection;
import rogo.iot.share.directcore.wile.connection.ble.WileDirectBleServerConnection;
import rogo.iot.share.directcore.wile.connection.lan.WileDirectLanConnection;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

public abstract class WileDirectHandler {

    /**
     * Log tag used for every debug line in this handler.
     */
    private final String TAG = "WileDirectClient";

    /**
     * There is one builder and one reader for the whole handler. The builder is used only while
     * holding objectWrite and the reader only while holding objectRead, so a message must be fully
     * built or fully read before the next one starts.
     */
    private final IoTMsgBlockBuilder msgBuilder;
    private final IoTMsgBlockReader msgReader;

    /**
     * Keys for requestStatus. Only one SuccessStatus can be pending per type, so a second request
     * of the same type replaces the first callback without calling it.
     */
    private enum RequestType {
        CLOUDINFO,
        MQTTINFO,
        MQTTCERT,
        HTTPCERT,
        MESHKEYINFO,
        OTAINFO
    }

    /**
     * One queued mesh key write. isNwkKey picks the network-key or app-key message, and idx counts
     * from 1 within its own kind.
     */
    private class MeshKeyTmp {
        private boolean isNwkKey;
        private int idx;
        private String key;

        public MeshKeyTmp(boolean isNwkKey, int idx, String key) {
            this.isNwkKey = isNwkKey;
            this.idx = idx;
            this.key = key;
        }
    }

    /**
     * Interfaces from the current network-interface reply, keyed by their index in that reply. The
     * map is cleared when index 0 arrives, and a repeated index overwrites the earlier entry.
     */
    private final HashMap<Integer, IoTNetworkConnectivity> nwkInterfaces = new HashMap<>();
    /**
     * objectRead guards incoming dispatch and objectWrite guards msgBuilder. When code holds both,
     * it takes objectRead first, as the ack handler does when it sends the next cert part or mesh
     * key.
     */
    private final Object objectRead = new Object(), objectWrite = new Object();
    /**
     * Null until connect runs, so write, close, isConnectionReady and the cert setters throw
     * NullPointerException if called earlier.
     */
    private WileDirectConnection wileDirectConnection;
    private final IoTContext platformContext;

    /**
     * Receives every ack or nack that no internal flow consumed. section and sectionExtra come
     * from bytes 1 and 2 of the raw payload, and isSuccess is true for an ack.
     */
    protected abstract void onStatusNotify(byte section, byte sectionExtra, boolean isSuccess, byte data1, byte data2);

    /**
     * Receives notifications this class does not handle itself. It runs while objectRead is held,
     * and msgReader is reloaded for the next message, so implementations must read what they need
     * before returning.
     */
    protected abstract void onNotifyMsg(byte section, byte sectionExtra, IoTMsgBlockReader msgReader);

    /**
     * Receives every interface status notification, whether or not it also settled a pending Wi-Fi
     * connect callback.
     */
    protected abstract void onNetworkInterfaceStatus(int infNo, int typeInf, int status);

    protected abstract void onDeviceVersionStatus(int type, byte[] version);

    protected abstract void onTimeDate(long timeDate);

    /**
     * Called once the provisioning status reply is parsed, after mac is stored and a firmware
     * version request has been sent.
     */
    protected abstract void onWileConnectionReady(String mac, int provisionStatus, int provisionData);

    /**
     * Called after the link reports failure and every pending requestStatus entry has been dropped
     * without being notified.
     */
    public abstract void onWileConnectionFailure();

    /**
     * Set to null by connect and filled when a version reply arrives, so it is null between
     * connecting and that reply.
     */
    private byte[] fwVersion;
    private int fwType;
    private String mac;
    private int provisionStatus, provisionData;
    private boolean requireGetProvisionStatus;

    /**
     * The whole certificate being uploaded, kept so that getByteCert can slice each part on later
     * acks. The HTTPS and MQTT uploads share it, so later parts always come from the certificate
     * set most recently.
     */
    private byte[] tmpCertWriting;
    /**
     * Keys still to send after setMeshKeyInfo. Each ack removes one from the front.
     */
    private final LinkedList<MeshKeyTmp> tmpMeshKeyWriting = new LinkedList<>();

    /**
     * Scan results gathered since the last scanWifi call, which clears the list.
     */
    private final ArrayList<IoTWifiInfo> wifiInfos = new ArrayList<>();

    private final HashMap<RequestType, SuccessStatus> requestStatus = new HashMap<>();
    private RequestCallback<Collection<IoTNetworkConnectivity>> requestNetworkConnectivityCallback;
    private RequestCallback<Collection<IoTWifiInfo>> requestScanWifiCallback;
    private SuccessRequestCallback requestConnectWifiCallback;
    /**
     * Only status notifications for this interface number, with interface type 2, can settle
     * requestConnectWifiCallback.
     */
    private int infWifiNoRequestConnect = 0;
    private final IoTRunnableHandler handlerGetNetworkConnectivityInfos;
    /**
     * Timeout for getNetworkConnectivityInfos, posted 2000 ms after the request. It takes and
     * clears the callback while holding objectRead, the same lock the success path holds. So
     * exactly one of success or the (-1, "timeout") failure reaches the caller.
     */
    private final Runnable runnableGetNetworkConnectivityInfos = () -> {
        RequestCallback<Collection<IoTNetworkConnectivity>> temp;
        synchronized (objectRead) {
            temp = requestNetworkConnectivityCallback;
            requestNetworkConnectivityCallback = null;
        }
        if (temp != null) {
            temp.onFailure(-1, "timeout");
        }
    };

    /**
     * Receives all traffic and link events from the active connection. Every message is handled
     * under objectRead, so replies are processed one at a time.
     */
    private final WileDirectConnectionCallback wileDirectConnectionCallback = new WileDirectConnectionCallback() {
        // Removing the entry means each pending status fires at most once. A reply with no pending
        // entry is ignored.
        private void returnSuccessStatus(RequestType requestType, boolean isSuccess) {
            SuccessStatus successStatus = requestStatus.remove(requestType);
            if (successStatus != null) {
                successStatus.onStatus(isSuccess);
            }
        }

        @Override
        public void onWileDirectMsg(byte msgType, byte section, byte sectionExtra, byte fromType, String fromId, byte[]
                datas, int tid, int indexData) {
            ILogR.D(TAG, "onDataReceived: ", ByteUtil.bytesToHex(datas));

            // The reader is loaded with the sender id, transaction id and data index before any
            // field is read. Every branch below reads the fields of this one message.
            synchronized (objectRead) {
                msgReader.loadMsg(fromId, tid, indexData, datas);
                switch (msgType) {
                    // notify message
                    case 13:
                        ILogR.D(TAG, "MsgCmdType.NOTIFY_MSG", ByteUtil.byteToHex(section), ByteUtil.byteToHex(sectionExtra));
                        switch (section) {
                            // legacy provisioning status reply
                            case -58:
                                // Only the extra value -1 is handled in this section. Other extras
                                // here are dropped silently.
                                if (sectionExtra == -1) {
                                    mac = msgReader.readCheckMac();
                                    ILogR.D(TAG, "WILE___PROVISION_STATUS_DEPRECATED", mac);
                                    // Asks for the firmware version before reporting readiness, so
                                    // the version reply follows onWileConnectionReady.
                                    getFwVersion(3);
                                    onWileConnectionReady(mac, msgReader.getMsgCmdData1Int(), msgReader.getMsgCmdData2Int());
                                }
                                break;
                            // This section carries the provisioning reply requested by
                            // getDeviceProvisionStatus on connections that are not a
                            // WileDirectBleConnection, plus a version reply. Other extras go to
                            // onNotifyMsg.
                            case 4:
                                switch (sectionExtra) {
                                    case -32:
                                        mac = msgReader.readCheckMac();
                                        ILogR.D(TAG, "DEVICE___PROVISIONNING_INFO", mac);
                                        getFwVersion(3);
                                        onWileConnectionReady(mac, msgReader.getMsgCmdData1Int(), msgReader.getMsgCmdData2Int());
                                        break;
                                    case -22:
                                        fwType = msgReader.getMsgCmdData1();
                                        fwVersion = msgReader.readCheckVersion();
                                        onDeviceVersionStatus(fwType, fwVersion);
                                        break;
                                    default:
                                        onNotifyMsg(section, sectionExtra, msgReader);
                                        break;
                                }
                                break;
                            case 15:
                                // This switch has no default, so unknown extras under section 15
                                // are dropped and not passed to onNotifyMsg.
                                switch (sectionExtra) {
                                    case 33:

                                        // A short data field of 0xffff marks a batch reply. It
                                        // holds pairs of an auth-type/RSSI block and an SSID, read
                                        // until the reader returns null. The batch is delivered at
                                        // once, and return leaves the whole callback.
                                        if (msgReader.getMsgCmdDataShort() == 0xffff) {
                                            int[] wifiInfo = msgReader.readCheckBlockWifiAuthTypeRssi();
                                            while (wifiInfo != null) {
                                                String ssid = msgReader.readCheckString();
                                                IoTWifiInfo ioTWifiInfo = new IoTWifiInfo(ssid, wifiInfo[0]);
                                                // RSSI arrives as a positive magnitude and is stored
                                                // negated, so 65 becomes -65.
                                                ioTWifiInfo.setRssi(wifiInfo[1] * -1);
                                                wifiInfos.add(ioTWifiInfo);
                                                wifiInfo = msgReader.readCheckBlockWifiAuthTypeRssi();
                                            }
                                            if (requestScanWifiCallback != null) {
                                                requestScanWifiCallback.onSuccess(new ArrayList<>(wifiInfos));
                                            }
                                            return;
                                        }

                                        // In the single-result form the auth type and RSSI come in
                                        // the two data fields. The entry is only stored, and
                                        // delivery waits for a scan-state notification with state
                                        // 2.
                                        int authType = msgReader.getMsgCmdData1();
                                        int rssi = msgReader.getMsgCmdData2();
                                        String ssid = msgReader.readCheckString();
                                        IoTWifiInfo ioTWifiInfo = new IoTWifiInfo(ssid, authType);
                                        ioTWifiInfo.setRssi(rssi * -1);
                                        wifiInfos.add(ioTWifiInfo);
                                        break;

                                    case 32:
                                        int scanningState = msgReader.getMsgCmdData2();
                                        // Scanning state 2 delivers everything gathered since
                                        // scanWifi cleared wifiInfos. The list passed on is a
                                        // copy of the handler's own list.
                                        if (scanningState == 2 && requestScanWifiCallback != null) {
                                            requestScanWifiCallback.onSuccess(new ArrayList<>(wifiInfos));
                                        }
                                        break;

                                    case 1:
                                        // size is the total number of interfaces in the reply and
                                        // idx is this entry's 0-based position.
                                        int size = msgReader.getMsgCmdData1Int();
                                        int idx = msgReader.getMsgCmdData2Int();
                                        int[] infInfo = msgReader.readCheckNetworkInterfaceInfo();
                                        int[] currentNwkInterfaceStatus = msgReader.readCheckNetworkInterfaceStatus();

                                        if (idx == 0) {
                                            nwkInterfaces.clear();
                                        }
                                        IoTNetworkConnectivity osNetworkInterface = new IoTNetworkConnectivity();
                                        osNetworkInterface.setInfNo(infInfo[0]);
                                        osNetworkInterface.setInfType(infInfo[1]);
                                        osNetworkInterface.setStatus(currentNwkInterfaceStatus[0]);
                                        osNetworkInterface.setAuth(currentNwkInterfaceStatus[1]);
                                        osNetworkInterface.setStrength(currentNwkInterfaceStatus[2]);
                                        // The IPv4 fields are optional. When element 3 is 1,
                                        // elements 4 and 5 each give two address bytes, written as
                                        // B0 then B1 of n1, then of n2.
                                        if (currentNwkInterfaceStatus.length > 3) {
                                            if (currentNwkInterfaceStatus[3] == 1) {
                                                int n1 = currentNwkInterfaceStatus[4];
                                                int n2 = currentNwkInterfaceStatus[5];
                                                osNetworkInterface.setIpV4(new byte[]{
                                                        ByteUtil.getUShortB0(n1),
                                                        ByteUtil.getUShortB1(n1),
                                                        ByteUtil.getUShortB0(n2),
                                                        ByteUtil.getUShortB1(n2)
                                                });
                                            }
                                        }

                                        nwkInterfaces.put(idx, osNetworkInterface);
                                        // The entry with index size - 1 ends the list. It cancels
                                        // the timeout and delivers a copy of the map's values.
                                        if (idx == size - 1) {
                                            handlerGetNetworkConnectivityInfos.removeCallbacks(runnableGetNetworkConnectivityInfos);
                                            // The callback is cleared before it is called, so a
                                            // repeated last entry or the timeout cannot call it
                                            // again. For example, with size 3 the entries 0, 1 and
                                            // 2 arrive, and entry 2 delivers all three.
                                            RequestCallback<Collection<IoTNetworkConnectivity>> temp = requestNetworkConnectivityCallback;
                                            if (temp != null) {
                                                requestNetworkConnectivityCallback = null;
                                                temp.onSuccess(new ArrayList<>(nwkInterfaces.values()));
                                            }
                                        }
                                        break;

                                    case 2:
                                        int infNo = msgReader.getMsgCmdData1();
                                        int typeInf = msgReader.getMsgCmdData2();

                                        int[] nwkInterfaceStatus = msgReader.readCheckNetworkInterfaceStatus();
                                        ILogR.D(TAG, "SETTING_NETWORK_STATUS: ", infNo, typeInf, Arrays.toString(nwkInterfaceStatus));

                                        // A missing or empty status array is treated as status 0.
                                        int status = (nwkInterfaceStatus == null || nwkInterfaceStatus.length < 1) ? 0 : nwkInterfaceStatus[0];

                                        ILogR.D(TAG, "onNetworkConnectStatus:", infNo, typeInf, status);
                                        // Only status 2 (success) and statuses 20, 21 and 22
                                        // (failures with the messages below) settle the callback.
                                        // Any other status leaves it pending for a later
                                        // notification.
                                        if (requestConnectWifiCallback != null) {
                                            // interface type 2 is wifi
                                            if (typeInf == 2 && infNo == (infWifiNoRequestConnect)) {
                                                SuccessRequestCallback tmp = requestConnectWifiCallback;
                                                switch (status) {
                                                    case 2:
                                                        requestConnectWifiCallback = null;
                                                        tmp.onSuccess();
                                                        break;

                                                    case 20:
                                                        requestConnectWifiCallback = null;
                                                        tmp.onFailure(-1, "wrong password wifi");
                                                        break;

                                                    case 21:
                                                    case 22:
                                                        requestConnectWifiCallback = null;
                                                        tmp.onFailure(-1, "connect wifi unsuccessful");
                                                        break;
                                                }
                                            }
                                        }

                                        onNetworkInterfaceStatus(infNo, typeInf, status);
                                        break;

                                    case -31:
                                        long timeDateUnix = msgReader.readCheckTimeDateUnix();
                                        onTimeDate(timeDateUnix);
                                        break;

                                    // Handled the same way as the version reply under section 4.
                                    case -3:
                                        fwType = msgReader.getMsgCmdData1();
                                        fwVersion = msgReader.readCheckVersion();
                                        onDeviceVersionStatus(fwType, fwVersion);
                                        break;
                                }
                                break;
                            default:
                                onNotifyMsg(section, sectionExtra, msgReader);
                                break;
                        }
                        break;

                    // ack / nack
                    case 14:
                    case 15:
                        // Message type 14 is an ack and 15 is a nack. Both share the routing
                        // below.
                        boolean isSuccess = msgType == 14;
                        if (section == 15) {
                            switch (sectionExtra) {
                                case -127:
                                case -123:
                                    // Handles both certificate uploads. On an ack with parts still
                                    // left, the next part is sent and the status stays pending.
                                    // The status is resolved on a nack or on the ack for the last
                                    // part. For example, with totalPart 3 the ack for part 1 sends
                                    // part 2, and the ack for part 3 reports success.
                                    boolean isHttpCert = sectionExtra == -127;
                                    if (isSuccess) {
                                        int totalPart = msgReader.getMsgCmdData1Int();
                                        int currentPart = msgReader.getMsgCmdData2Int();
                                        ILogR.D(TAG, "Set https cert ", "totalPart", totalPart, "currentPart", currentPart);
                                        if (totalPart > currentPart) {
                                            // The payload size is read again from the connection,
                                            // so parts are sliced correctly only if it matches the
                                            // size used when the upload started.
                                            int payloadSize = wileDirectConnection.payloadSize();
                                            currentPart = currentPart + 1;
                                            setCertInternal(getByteCert(payloadSize, currentPart), totalPart, currentPart, isHttpCert);
                                            return;

                                        }
                                    }
                                    returnSuccessStatus(isHttpCert ? RequestType.HTTPCERT : RequestType.MQTTCERT, isSuccess);
                                    return;

                                case -128:
                                    returnSuccessStatus(RequestType.CLOUDINFO, isSuccess);
                                    return;

                                case -124:
                                    returnSuccessStatus(RequestType.MQTTINFO, isSuccess);
                                    return;

                                case -4:
                                    returnSuccessStatus(RequestType.OTAINFO, isSuccess);
                                    return;
                            }

                        } else if (section == -62) {
                            switch (sectionExtra) {
                                case -55:
                                case -54:
                                case -53:
                                    if (isSuccess) {
                                        if (tmpMeshKeyWriting.isEmpty()) {
                                            returnSuccessStatus(RequestType.MESHKEYINFO, true);
                                            return;
                                        }
                                        MeshKeyTmp meshKeyTmp = tmpMeshKeyWriting.removeFirst();
                                        synchronized (objectWrite) {
                                            // The next key is built while holding objectWrite,
                                            // nested inside objectRead, which keeps the lock order
                                            // used everywhere else.
                                            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.MESH, meshKeyTmp.isNwkKey ? IoTMsgCmdSectionExtra.MESH___KEY_NWK : IoTMsgCmdSectionExtra.MESH___KEY_APP, getTid());
                                            msgBuilder.writeMsgCmdData(meshKeyTmp.idx, 0);
                                            msgBuilder.addBlockUuidV4(meshKeyTmp.key);
                                            write(msgBuilder.build());
                                        }
                                    } else {
                                        tmpMeshKeyWriting.clear();
                                        returnSuccessStatus(RequestType.MESHKEYINFO, false);
                                    }
                                    return;
                            }
                        }

                        // Receives acks of other sections and any unlisted extras under sections
                        // 15 and -62. The payload must hold at least three bytes, or reading
                        // datas[2] throws.
                        onStatusNotify(datas[1], datas[2], isSuccess, msgReader.getMsgCmdData1(), msgReader.getMsgCmdData2());
                        break;
                }
            }
        }

        @Override
        public void onConnectionReady() {
            ILogR.D(TAG, "onConnectionReady");
            // Pending statuses are dropped without being called, then the provisioning request
            // starts the handshake that ends in onWileConnectionReady.
            requestStatus.clear();
            getDeviceProvisionStatus();
        }

        @Override
        public void onConnectionFailure() {
            // Pending statuses are dropped here as well, so their callers never hear back about
            // them.
            requestStatus.clear();
            onWileConnectionFailure();
        }
    };

    /**
     * Set by connect. It is true for both BLE variants and decides the value returned by getTid.
     */
    boolean isWileDirectBle;

    /**
     * Clears the firmware version and builds a fresh connection for the requested type, then
     * starts connecting with the shared callback. A type outside the three cases leaves
     * wileDirectConnection as it was.
     */
    public void connect(IoTDirectDeviceInfo wileDirectConnectOption) {
        IoTDirectDeviceInfo.TypeConnect typeConnect = wileDirectConnectOption.getTypeConnect();

        tid = 0;
        fwVersion = null;
        switch (typeConnect) {
            case WILEDIRECTBLE_ACTIVE:
                wileDirectConnection = new WileDirectBleConnection(platformContext);
                isWileDirectBle = true;
                break;

            case WILEDIRECTBLE_PASSIVE:
                wileDirectConnection = new WileDirectBleServerConnection(platformContext);
                isWileDirectBle = true;
                break;

            case WILEDIRECTLAN:
                wileDirectConnection = new WileDirectLanConnection();
                isWileDirectBle = false;
                break;
        }
        wileDirectConnection.connect(wileDirectConnectOption, wileDirectConnectionCallback);
    }

    int tid = 0;

    /**
     * Takes the context and the delayed-task handler from the platform factories. Every message
     * built by this handler carries the same fixed four-byte sender id.
     */
    public WileDirectHandler() {
        platformContext = IoTPlatform.facContext();
        handlerGetNetworkConnectivityInfos = IoTPlatform.facRunnableHandler();
        msgReader = new IoTMsgBlockReader();
        msgBuilder = new IoTMsgBlockBuilder();
        msgBuilder.setSender(new byte[]{0, 1, 2, 3});
    }

    /**
     * A WileDirectBleConnection is asked with the legacy section and extra, and the reply arrives
     * in the -58 branch. Every other connection uses section 4 with extra -32, handled in the
     * section 4 branch.
     */
    private void getDeviceProvisionStatus() {
        if (wileDirectConnection instanceof WileDirectBleConnection) {
            sendMsg((byte) 12, (byte) -58, (byte) -1, null);
        } else {
            sendMsg((byte) 12, (byte) 4, (byte) -32, null);
        }
    }

    /**
     * Uses the same split as getDeviceProvisionStatus. The reply is handled by either the -22 or
     * the -3 version branch and stored in fwVersion.
     */
    public void getFwVersion(int type) {
        synchronized (objectWrite) {
            if (wileDirectConnection instanceof WileDirectBleConnection) {
                msgBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___VER_INFO_DEPRECATED, getTid());
                msgBuilder.writeMsgCmdData(type, 0);
                write(msgBuilder.build());
            } else {
                msgBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___VERSION_INFO, getTid());
                msgBuilder.writeMsgCmdData(type, 0);
                write(msgBuilder.build());
            }
        }
    }

    /**
     * Sends an arbitrary command with a fresh transaction id. A null blockData sends the header
     * with no block.
     */
    public void sendMsg(byte cmdType, byte section, byte sectionExtra, byte[] blockData) {
        synchronized (objectWrite) {
            msgBuilder.initMsg(cmdType, section, sectionExtra, getTid());
            if (blockData != null)
                msgBuilder.addBlock(blockData);
            write(msgBuilder.build());
        }
    }

    /**
     * The status is stored before writing. If the link is not ready, write drops the message and
     * the status stays pending until the next ready or failure event clears it. A null URL sends
     * only the auto-update flag in the second data field.
     */
    public void setOTAInfo(String wileOTAUrl, boolean isAutoUpdate,
                           SuccessStatus successStatus) {
        synchronized (objectWrite) {
            requestStatus.put(RequestType.OTAINFO, successStatus);
            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___OTA_INFO, getTid());
            msgBuilder.writeMsgCmdData(0, isAutoUpdate ? 1 : 0);
            if (wileOTAUrl != null)
                msgBuilder.addBlockString(wileOTAUrl);
            write(msgBuilder.build());
        }
    }

    public void identifyDevice(int seconds) {
        synchronized (objectWrite) {
            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___IDENTIFY, getTid());
            msgBuilder.writeMsgCmdData(seconds, 0);
            write(msgBuilder.build());
        }
    }

    public void getTimeDate() {
        synchronized (objectWrite) {
            write(msgBuilder.initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___TIME_DATE, getTid()).build());
        }
    }

    /**
     * The first data field carries TimeUtil.getAppUtc(), and a time-date block carries the current
     * time in milliseconds.
     */
    public void setTimeClock() {
        synchronized (objectWrite) {
            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___TIME_DATE, getTid());
            msgBuilder.writeMsgCmdData(TimeUtil.getAppUtc(), 0);
            msgBuilder.addBlockTimeDate(new Date().getTime());
            write(msgBuilder.build());
        }
    }

    /**
     * Clears earlier results and registers the callback, which then stays registered. Every later
     * batch reply or scan-state 2 notification calls it again with the results gathered so far.
     */
    public void scanWifi(int infNo, int seconds, RequestCallback<Collection<IoTWifiInfo>> requestCallback) {
        ILogR.D(TAG, "scanWifi");
        synchronized (objectWrite) {
            wifiInfos.clear();
            requestScanWifiCallback = requestCallback;
            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___WIFI_SCAN, getTid());
            msgBuilder.writeMsgCmdData(seconds, infNo);
            write(msgBuilder.build());
        }
    }

    /**
     * Sends the scan command with zero seconds and interface 0.
     */
    public void stopScanWifi() {
        synchronized (objectWrite) {
            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___WIFI_SCAN, getTid());
            msgBuilder.writeMsgCmdData(0, 0);
            write(msgBuilder.build());
        }
    }

    /**
     * Sends the credentials without a callback, which also clears any pending connect callback.
     */
    public void setWifiConnect(int infNo, String ssid, String pwd) {
        setWifiConnect(infNo, ssid, pwd, null);
    }

    /**
     * The callback and interface number are stored before the lock, and a new call replaces a
     * pending callback without calling it. The first data field is 1 when a callback is given,
     * else 0, and the interface number goes in the second.
     */
    public void setWifiConnect(int infNo, String ssid, String pwd, SuccessRequestCallback statusCallback) {
        ILogR.D(TAG, "setWifiConnect: ", ssid);
        requestConnectWifiCallback = statusCallback;
        infWifiNoRequestConnect = infNo;
        synchronized (objectWrite) {
            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___WIFI_SSID_PWD, getTid());
            msgBuilder.writeMsgCmdData(statusCallback != null ? 1 : 0, infNo);
            msgBuilder.addBlockString(ssid);
            msgBuilder.addBlockString(pwd);
            write(msgBuilder.build());
        }
    }

    /**
     * The location id is written as a hex id block, while the other three values are plain
     * strings.
     */
    public void setCloudInfo(String apiUrl, String userId, String locationId, String partnerId, SuccessStatus successStatus) {
        ILogR.D(TAG, "setCloudInfo: ", apiUrl, userId, locationId, partnerId);
        synchronized (objectWrite) {
            requestStatus.put(RequestType.CLOUDINFO, successStatus);
            msgBuilder.initMsg(
                    IoTMsgCmdType.SET_ACK,
                    IoTMsgCmdSection.CONFIG,
                    IoTMsgCmdSectionExtra.CONFIG___CLOUD_DATA,
                    getTid());
            msgBuilder.addBlockString(apiUrl);
            msgBuilder.addBlockString(userId);
            msgBuilder.addBlockIDHex(locationId);
            msgBuilder.addBlockString(partnerId);
            write(msgBuilder.build());
        }
    }

    /**
     * The part count is the length divided by the payload size, rounded up. For example, 1000
     * bytes with a payload of 244 gives 4 full parts plus a fifth of 24 bytes. A payload size of
     * zero or less sends the whole certificate as part 1 of 1.
     */
    public void setHttpCert(byte[] certs, SuccessStatus successStatus) {
        ILogR.D(TAG, "setHttpCert");
        tmpCertWriting = certs;
        synchronized (objectWrite) {
            requestStatus.put(RequestType.HTTPCERT, successStatus);
            int payloadSize = wileDirectConnection.payloadSize();
            if (payloadSize > 0) {
                int len = certs.length;
                int mod = len % payloadSize > 0 ? 1 : 0;
                int totalPart = (len / payloadSize) + mod;
                setCertInternal(getByteCert(payloadSize, 1), totalPart, 1, true);
            } else {
                setCertInternal(certs, 1, 1, true);
            }
        }
    }

    /**
     * The secure type goes in the first data field and the port is written as a short block after
     * the two strings.
     */
    public void setMqttUrl(int sercureType, String mqttUrl, String endpointSrv, int port, SuccessStatus successStatus) {
        ILogR.D(TAG, "setMqttUrl: ", sercureType, mqttUrl, endpointSrv, port);
        synchronized (objectWrite) {
            requestStatus.put(RequestType.MQTTINFO, successStatus);
            msgBuilder.initMsg(
                    IoTMsgCmdType.SET_ACK,
                    IoTMsgCmdSection.CONFIG,
                    IoTMsgCmdSectionExtra.CONFIG___MQTT_URL,
                    getTid());
            msgBuilder.writeMsgCmdData(sercureType, 0);
            msgBuilder.addBlockString(mqttUrl);
            msgBuilder.addBlockString(endpointSrv);
            msgBuilder.addBlockShort(port);
            write(msgBuilder.build());
        }
    }

    /**
     * Works like setHttpCert but targets the MQTT certificate and its requestStatus entry.
     */
    public void setMqttCert(byte[] certs, SuccessStatus successStatus) {
        ILogR.D(TAG, "setHttpCert");
        tmpCertWriting = certs;
        synchronized (objectWrite) {
            requestStatus.put(RequestType.MQTTCERT, successStatus);
            int payloadSize = wileDirectConnection.payloadSize();
            if (payloadSize > 0) {
                int len = certs.length;
                int mod = len % payloadSize > 0 ? 1 : 0;
                int totalPart = (len / payloadSize) + mod;
                setCertInternal(getByteCert(payloadSize, 1), totalPart, 1, false);
            } else {
                setCertInternal(certs, 1, 1, false);
            }
        }
    }

    /**
     * Sends one certificate part, with the total and current part numbers in the data fields. It
     * is called by the setters for part 1 and by the ack handler for each later part.
     */
    private void setCertInternal(byte[] certs, int totalPart, int currentPart, boolean isHttpCert) {
        ILogR.D(TAG, "setHttpCerts",
                certs.length,
                "totatPart", totalPart,
                "currentPart", currentPart
        );
        synchronized (objectWrite) {
            msgBuilder.initMsg(
                    IoTMsgCmdType.SET_ACK,
                    IoTMsgCmdSection.CONFIG,
                    isHttpCert ? IoTMsgCmdSectionExtra.CONFIG___HTTPS_CERT : IoTMsgCmdSectionExtra.CONFIG___MQTT_CERT,
                    getTid());
            msgBuilder.writeMsgCmdData(totalPart, currentPart);
            msgBuilder.addBlockLargeData(certs);
            write(msgBuilder.build());
        }
    }

    /**
     * Queues the network keys numbered from 1, then the app keys numbered from 1 again, and sends
     * only a header with both counts and the mesh UUID. For example, two network keys and one app
     * key take four acks: the header, then network key 1, network key 2 and app key 1.
     */
    public void setMeshKeyInfo(String meshUuid, String[] nwkKeys, String[] appKeys, SuccessStatus successStatus) {
        synchronized (objectWrite) {
            requestStatus.put(RequestType.MESHKEYINFO, successStatus);

            tmpMeshKeyWriting.clear();
            int idx = 1;
            for (String nwkKey : nwkKeys) {
                tmpMeshKeyWriting.add(new MeshKeyTmp(true, idx, nwkKey));
                idx += 1;
            }
            idx = 1;
            for (String appKey : appKeys) {
                tmpMeshKeyWriting.add(new MeshKeyTmp(false, idx, appKey));
                idx += 1;
            }

            msgBuilder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.MESH, IoTMsgCmdSectionExtra.MESH___KEY_INFO, getTid());
            msgBuilder.writeMsgCmdData(nwkKeys.length, appKeys.length);
            msgBuilder.addBlockUuidV4(meshUuid);
            write(msgBuilder.build());
        }
    }

    /**
     * The callback is stored before the lock, so a new call replaces a pending one without calling
     * it. The 2000 ms timeout restarts with each request.
     */
    public void getNetworkConnectivityInfos(RequestCallback<Collection<IoTNetworkConnectivity>> requestNwkInterfaceCallback) {
        requestNetworkConnectivityCallback = requestNwkInterfaceCallback;

        synchronized (objectWrite) {
            handlerGetNetworkConnectivityInfos.removeCallbacks(runnableGetNetworkConnectivityInfos);
            handlerGetNetworkConnectivityInfos.postDelayed(runnableGetNetworkConnectivityInfos, 2000L);
            write(msgBuilder
                    .initMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___NETWORK_INTERFACES, getTid())
                    .build());

        }
    }

    public byte[] getFwVersion() {
        return fwVersion;
    }

    /**
     * Returns -1 for either BLE variant and 1 for LAN, whatever the value of the tid field.
     */
    protected int getTid() {
        return isWileDirectBle ? -1 : 1;
    }

    public String getMac() {
        return mac;
    }

    /**
     * When the link is not ready the payload is dropped and the caller is not told.
     */
    public void write(byte[] payload) {
        if (isConnectionReady()) {
            wileDirectConnection.sendMsg(payload);
        }
    }

    protected boolean isConnectionReady() {
        return wileDirectConnection.isReady();
    }

    public void close() {
        wileDirectConnection.close();
    }

    /**
     * Part k, counted from 1, covers bytes from (k-1) times the payload size up to k times it,
     * capped at the certificate length. With a payload of 244, part 5 of a 1000-byte certificate
     * covers bytes 976 to 999. currentPart must not pass the last part, or the computed length is
     * negative and the array allocation throws.
     */
    public byte[] getByteCert(int payloadSize, int currentPart) {
        int indexStart = (payloadSize * currentPart) - payloadSize;
        int indexEnd = payloadSize * currentPart;
        if (indexEnd > tmpCertWriting.length) {
            indexEnd = tmpCertWriting.length;
        }
        int index = 0;
        byte[] payloadCert = new byte[indexEnd - indexStart];
        for (int i = indexStart; i < indexEnd; i++) {
            payloadCert[index] = tmpCertWriting[i];
            index += 1;
        }
        return payloadCert;
    }
}
