/*
 * Drives a BLE link to a device through a fixed handshake, then exchanges small framed command
 * messages over it. The connection callback moves a status code through connecting (1), connected
 * (2), MTU set (10) and services discovered (11), and reports each step to the subclass. The
 * client becomes ready only once the device confirms the notification descriptor write. Incoming
 * notifications are parsed under one lock with a shared reader and dispatched to abstract hooks by
 * frame kind, section and section extra. Outgoing requests are built under a separate lock with a
 * shared builder and are sent only while ready.
 */
package rogo.iot.module.rogocoreimpl.app.wile;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.bleuuid.WileDirectUuid;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

@Deprecated
public abstract class WileDirectBleClient {
    private final String TAG = "WileDirectBleClient";
    protected IoTBleConnectionHandler mBleConnectionHandler;
    /**
     * Handshake status: 0 is idle and is the only value from which connect() starts; other values
     * are 1, 2, 10, 11 and 4, set as the callback advances.
     */
    private int mWileConnectionStatus = 0;
    /**
     * Set only when the notification descriptor write is confirmed and cleared on disconnect, on
     * failure and in close(); every send method checks it and silently drops the request when
     * false.
     */
    private boolean isReady = false;
    /**
     * Counts failure statuses 20 and 21 since the last connect(); the fifth one ends the retries.
     */
    private int count133 = 0;
    private IoTBleDevice mBleDevice;
    /**
     * Stays 0 until onMtuSize arrives while the status is 2.
     */
    private int mtuSize = 0;

    public int getMtuSize() {
        return mtuSize;
    }

    /**
     * Looked up at service discovery (status 11); write() passes it to the handler, so writes need
     * discovery to have run first.
     */
    private IoTBleGattCharacteristic characteristicWrite;

    /**
     * Separate locks let incoming parsing and outgoing building run at the same time; objectRead
     * guards msgReader and objectWrite guards msgBuilder.
     */
    private Object objectRead = new Object();
    private Object objectWrite = new Object();
    /**
     * One builder and one reader instance are reused for every message, so they may only be
     * touched while holding their lock.
     */
    private IoTMsgBlockBuilder msgBuilder;
    private IoTMsgBlockReader msgReader;

    public WileDirectBleClient(IoTBleConnectionHandler mBleConnectionHandler) {
        this.mBleConnectionHandler = mBleConnectionHandler;
        msgReader = new IoTMsgBlockReader();
        msgBuilder = new IoTMsgBlockBuilder();
    }

    /**
     * Ignored unless the status is 0, so a second call during a handshake has no effect. The
     * device is kept so that failure retries can reconnect without the caller.
     */
    public void connect(IoTBleDevice bleDeviceInfo) {
        if (mWileConnectionStatus == 0) {
            updateBleConnectionStatusInternal(1);
            count133 = 0;
            mBleDevice = bleDeviceInfo;
            mBleConnectionHandler.connect(bleDeviceInfo, bleConnectionCallback);
        }
    }

    /**
     * The handshake runs through these callbacks in order: connected leads to an MTU request, the
     * MTU reply leads to service discovery, discovery leads to the descriptor write, and the
     * descriptor confirmation turns on notifications and readiness.
     */
    private IoTBleConnectionCallback bleConnectionCallback = new IoTBleConnectionCallback() {
        @Override
        public void onCharacteristicChanged(UUID characteristicUUID, final int mtuSize) {

        }

        @Override
        public void onDataReceived(UUID characteristicUUID, final int mtuSize, final byte[] data) {
            ILogR.D(TAG, "onDataReceived: ", characteristicUUID.toString(), ByteUtil.bytesToHex(data));
            synchronized (objectRead) {
                // The first byte picks the frame kind, so data must hold at least one byte, and
                // five for status frames; kinds other than 13, 14 and 15 are ignored.
                switch (data[0]) {
                    // status notify (event)
                    case 14:
                        // Bytes 1 to 4 map in order to sensor type, sensor id, data1 and data2; 14
                        // marks an event and 15 a non-event.
                        onStatusNotify(data[1], data[2], true, data[3], data[4]);
                        break;
                    // status notify (non-event)
                    case 15:
                        onStatusNotify(data[1], data[2], false, data[3], data[4]);
                        break;
                    // notify message with section / section extra
                    case 13:

                        // Loading the frame into the shared reader sets the section and extra read
                        // below and the data fields and blocks read by each case.
                        msgReader.loadSmallMsg(data);
                        byte msgCmdSection = msgReader.getMsgCmdSection();
                        byte msgCmdSectionExtra = msgReader.getMsgCmdSectionExtra();

                        ILogR.D(TAG, "MsgCmdType.NOTIFY_MSG ", ByteUtil.byteToHex(msgCmdSection), ByteUtil.byteToHex(msgCmdSectionExtra));

                        switch (msgCmdSection) {
                            case 15:
                                switch (msgCmdSectionExtra) {
                                    case -31:
                                        // Extra -31 carries the device time, the reply to
                                        // getTimeDate().
                                        long time = msgReader.readCheckTimeDateUnix();
                                        onTimeDate(time);
                                        break;
                                    case -3:
                                        // Extra -3 answers getFwVersion(): data1 echoes the
                                        // requested id and the block holds the version bytes.
                                        int versionType = msgReader.getMsgCmdData1();
                                        byte[] verByte = msgReader.readCheckVersion();
                                        ILogR.D("checkFirmwareVersion: ", Arrays.toString(verByte), Arrays.toString(data), new String(data));
                                        onDeviceVersionStatus(versionType, verByte);
                                        break;
                                    case 1:
                                        // Extra 1 answers getNetworkInterfaceInfos(): data1 and
                                        // data2 give the interface count and index, and the first
                                        // two values of the info block become inf_keyindex and
                                        // inf_wepstate.
                                        int interfaceCount = msgReader.getMsgCmdData1Int();
                                        int index = msgReader.getMsgCmdData2Int();
                                        int[] net_interface_info = msgReader.readCheckNetworkInterfaceInfo();
                                        int[] current_status = msgReader.readCheckNetworkInterfaceStatus();
                                        onNetworkInterfaceInfo(interfaceCount, index, net_interface_info[0], net_interface_info[1], current_status);
                                        break;
                                    case 2:
                                        int infNo = msgReader.getMsgCmdData1();
                                        int typeInf = msgReader.getMsgCmdData2();
                                        int[] status_net = msgReader.readCheckNetworkInterfaceStatus();
                                        ILogR.D(TAG, "SETTING_NETWORK_STATUS: ", infNo, typeInf, Arrays.toString(status_net));
                                        // A null or empty status block is passed on as 0, so the
                                        // hook always gets a single int.
                                        onNetworkInterfaceStatus(infNo, typeInf, status_net == null || status_net.length < 1 ? 0 : status_net[0]);
                                        break;
                                    case 32:
                                        // Extra 32 reports the scan state in data2, matching the
                                        // scanWifi() and stopScanWifi() command.
                                        onWifiScanningState(msgReader.getMsgCmdData2());
                                        break;
                                    case 33:
                                        ILogR.D(TAG, "CONFIG___WIFI_SCAN_RESULT: ", msgReader.getMsgCmdDataShort());
                                        // Extra 33 is one scan result: data1 is the encryption,
                                        // data2 the RSSI and the string block the SSID; other
                                        // section-15 extras are dropped.
                                        int encrypt = msgReader.getMsgCmdData1();
                                        int rssi = msgReader.getMsgCmdData2();
                                        String ssid = msgReader.readCheckString();
                                        onWifiFound(ssid, encrypt, rssi);
                                        break;
                                    default:
                                        break;
                                }

                                break;
                            case 4:
                                switch (msgCmdSectionExtra) {
                                    case -32:
                                        // Section 4 extra -32 answers getDeviceProvisionStatus()
                                        // with the MAC block and the platform and provision values
                                        // from data1 and data2.
                                        onDeviceProvisionStatus(msgReader.readCheckMac(), msgReader.getMsgCmdData1Int(), msgReader.getMsgCmdData2Int());
                                        break;
                                    case -22:
                                        // Extra -22 answers getDevFwVersion() and reaches the same
                                        // hook as the section-15 version reply.
                                        int devVersionType = msgReader.getMsgCmdData1();
                                        byte[] devVerByte = msgReader.readCheckVersion();
                                        onDeviceVersionStatus(devVersionType, devVerByte);
                                        break;
                                    default:
                                        // Any other section-4 extra is passed on raw with the
                                        // loaded reader.
                                        onNotifyMsg(msgCmdSection, msgCmdSectionExtra, msgReader);

                                }
                                break;

                            default:
                                // Sections other than 15 and 4 go to onNotifyMsg; the reader is
                                // guarded only while the hook runs, because the next frame reloads
                                // the same instance.
                                onNotifyMsg(msgCmdSection, msgCmdSectionExtra, msgReader);

                                break;
                        }


                        break;
                }
            }
        }

        @Override
        public void onDataSent(UUID characteristicUUID, int status, byte[] data) {

        }

        @Override
        public void onDescriptorWritten(UUID descriptorUUID, byte[] data) {
            // Acts only on the value 01 00, the standard enable-notifications value for a client
            // characteristic configuration descriptor; any other descriptor write is ignored.
            if (data != null && data.length == 2 && data[0] == (byte) 0x01 && data[1] == (byte) 0x00) {
                mBleConnectionHandler.enableCharacteristicNotify(
                        WileDirectUuid.UUID_WILEDIRECT_SERVICE,
                        WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY,
                        true);

                // Readiness is set before the ready hook, so the subclass can send commands from
                // inside onRogoDeviceBleConnectionReady.
                isReady = true;

                onRogoDeviceBleConnectionReady();
            }
        }

        @Override
        public void onConnectionStateChange(int status) {
            ILogR.D(TAG, "onConnectionStatus", status);
            switch (status) {
                // gatt connected
                case 2:
                    // A connected event counts only while connecting (1), so a repeated event does
                    // not restart the MTU request.
                    if (mWileConnectionStatus == 1) {
                        updateBleConnectionStatusInternal(2);

                        // Asks for 517, the largest ATT MTU; the granted size arrives through
                        // onMtuSize.
                        mBleConnectionHandler.requestMtu(517);
                    }
                    break;

                // services discovered
                case 11:
                    updateBleConnectionStatusInternal(11);

                    characteristicWrite = mBleConnectionHandler.getBleCharacteristics(
                            WileDirectUuid.UUID_WILEDIRECT_SERVICE,
                            WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_WRITE);

                    // Writing the notify descriptor is the last handshake step; its confirmation
                    // arrives in onDescriptorWritten.
                    mBleConnectionHandler.enableDescriptor(
                            WileDirectUuid.UUID_WILEDIRECT_SERVICE,
                            WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY,
                            WileDirectUuid.UUID_WILEDIRECT_DATA_DESCRIPTOR,
                            true);

                    break;

                // gatt disconnected
                case 4:
                    isReady = false;
                    // The subclass is told 4, then the status drops to 0 without a report so that
                    // connect() works again.
                    updateBleConnectionStatusInternal(4);
                    mWileConnectionStatus = 0;

                    break;

                // gatt failure, retried a few times before giving up
                case 20:
                case 21:
                    // The counter grows before the check: failures 1 to 4 close the link and
                    // reconnect to the stored device, and the fifth gives up, so a device gets
                    // five attempts in all.
                    count133++;
                    isReady = false;
                    mBleConnectionHandler.close();

                    if (count133 < 5) {
                        updateBleConnectionStatusInternal(1);
                        mBleConnectionHandler.connect(mBleDevice, bleConnectionCallback);
                    } else {
                        // As on disconnect, 4 is reported and 0 is then set silently, before the
                        // failure hook runs.
                        updateBleConnectionStatusInternal(4);
                        mWileConnectionStatus = 0;
                        onConnectionFailure();
                    }

                    break;
            }
        }

        @Override
        public void onMtuSize(int size) {
            // The size is accepted only in status 2, so an MTU event outside the handshake neither
            // changes mtuSize nor restarts discovery.
            if (mWileConnectionStatus == 2) {
                mtuSize = size;

                updateBleConnectionStatusInternal(10);

                mBleConnectionHandler.discoveryService();
            }
        }
    };

    //region IoT Connection Info
    private void updateBleConnectionStatusInternal(int connectionStatus) {
        // Status changes go through here so the subclass sees them, except the silent resets to 0
        // after status 4.
        mWileConnectionStatus = connectionStatus;

        onRogoDeviceBleConnectionStatus(connectionStatus);
    }

    protected abstract void onStatusNotify(byte sensorType, byte sensorId, boolean isEvent, byte data1, byte data2);

    protected abstract void onDeviceProvisionStatus(String mac, int platform, int provision);
    //endregion


    //region Abstract Functions
    protected abstract void onRogoDeviceBleConnectionStatus(int connectionStatus);

    protected abstract void onRogoDeviceBleConnectionReady();

    protected abstract void onConnectionFailure();

    protected abstract void onWifiFound(String ssid, int encrypt, int rssi);

    protected abstract void onWifiScanningState(int state);

    protected abstract void onNetworkInterfaceStatus(int infNo, int typeInf, int status);

    protected abstract void onNetworkInterfaceInfo(int interfaceCount, int index, int inf_keyindex, int inf_wepstate, int[] status);

    protected abstract void onDeviceVersionStatus(int versionType, byte[] version);

    protected abstract void onTimeDate(long timeDate);

    protected abstract void onNotifyMsg(byte section, byte msgCmdSectionExtra, IoTMsgBlockReader linkMsg);
    //endregion


    public boolean close() {
        // Returns true only if the client was already idle. The handler is closed and 0 is
        // reported either way.
        boolean isCompleteClose = mWileConnectionStatus == 0;

        isReady = false;
        mBleConnectionHandler.close();
        updateBleConnectionStatusInternal(0);
        return isCompleteClose;
    }

    public void getDeviceProvisionStatus() {
        // Sent with no data block; the reply is handled as section 4 extra -32.
        sendMsg((byte) 12, (byte) 4, (byte) -32, null);
    }

    /**
     * The device type goes in data1; the reply is handled as section 4 extra -22.
     */
    public void getDevFwVersion(int deviceType) {
        if (isReady()) {
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 12, (byte) 4, (byte) -22);
                msgBuilder.writeMsgCmdData(deviceType, 0);

                write(msgBuilder.build());
            }
        }
    }

    /**
     * The id goes in data1; the reply is handled as section 15 extra -3.
     */
    public void getFwVersion(int id) {
        if (isReady()) {
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 12, (byte) 15, (byte) -3);
                msgBuilder.writeMsgCmdData(id, 0);

                write(msgBuilder.build());
            }
        }
    }

    /**
     * Generic sender: it opens a frame with the three header bytes and adds data as one block only
     * when it is non-null.
     */
    public void sendMsg(byte msgCmdType, byte msgType0, byte msgType1, byte[] data) {
        if (isReady()) {
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg(msgCmdType, msgType0, msgType1);
                if (data != null) {
                    msgBuilder.addBlock(data);
                }
                write(msgBuilder.build());
            }
        }
    }

    /**
     * Returns null here; subclasses override it to add a URL block to setOTAInfo().
     */
    protected String getWileOTAUrl() {
        return null;
    }

    public void setOTAInfo(boolean isEnable) {
        if (isReady()) {
            String url = getWileOTAUrl();
            ILogR.D(TAG, "setOTAInfo", isEnable, url);
            synchronized (objectWrite) {
                // data2 carries the enable flag as 1 or 0; the URL block is added only when the
                // override gives one.
                msgBuilder.initSmallMsg((byte) 10, (byte) 15, (byte) -4);

                msgBuilder.writeMsgCmdData(0, isEnable ? 1 : 0);

                if (url != null) {
                    msgBuilder.addBlockString(url);
                }
                write(msgBuilder.build());
            }
        }
    }

    public void syncDeviceCloudConfigCode(String idhex) {
        if (isReady()) {
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10, (byte) 4, (byte) 4);
                // The id is added as a hex-id block, not as a plain string.
                msgBuilder.addBlockIDHex(idhex);
                write(msgBuilder.build());
            }
        }
    }

    public void identifyDevice(int pattern) {
        if (isReady()) {
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10, (byte) 4, (byte) 3);
                // The pattern goes in data1 with data2 as 0.
                msgBuilder.writeMsgCmdData(pattern, 0);
                write(msgBuilder.build());
            }
        }
    }

    public void getTimeDate() {
        if (isReady()) {
            synchronized (objectWrite) {
                // The request carries only the header; the reply is handled as section 15 extra
                // -31.
                write(msgBuilder.initSmallMsg(
                        (byte) 12,
                        (byte) 15,
                        (byte) -31
                ).build());
            }
        }
    }

    public void setTimeClock() {
        if (isReady()) {
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10,
                        (byte) 15,
                        (byte) -31
                );
                // Uses the same section and extra as getTimeDate() but the other command byte, 10
                // instead of 12; data1 carries TimeUtil.getAppUtc() and the block carries the
                // current time in epoch milliseconds.
                msgBuilder.writeMsgCmdData(TimeUtil.getAppUtc(), 0);
                msgBuilder.addBlockTimeDate(new Date().getTime());
                write(msgBuilder.build());
            }
        }
    }

    public void scanWifi(int channel) {
        if (isReady()) {
            ILogR.D(TAG, "scanWifi");
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg(
                        (byte) 10,
                        (byte) 15,
                        (byte) 32
                );
                // The channel goes in data1; stopScanWifi() sends the same frame with 0.
                msgBuilder.writeMsgCmdData(channel, 0);
                write(msgBuilder.build());
            }
        }
    }

    public void stopScanWifi() {
        if (isReady()) {
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10,
                        (byte) 15,
                        (byte) 32
                );
                msgBuilder.writeMsgCmdData(0, 0);
                write(msgBuilder.build());
            }
        }
    }

    public void setWifiConnect(int inf_index, String ssid, String password, boolean isStation) {
        if (isReady()) {
            ILogR.D(TAG, "setWifiConnect: ", ssid, isStation);
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10,
                        (byte) 15,
                        (byte) 34
                );
                // data1 is 1 for station and 0 otherwise, and data2 is the interface index; the
                // SSID block must come before the password block.
                msgBuilder.writeMsgCmdData(isStation ? 1 : 0, inf_index);
                msgBuilder.addBlockString(ssid);
                msgBuilder.addBlockString(password);
                write(msgBuilder.build());
            }
        }
    }

    public void setCloudInfo(String apiUrl, String userId, String locationId, String partnerId) {
        if (isReady()) {
            ILogR.D(TAG, "setCloudInfo: ", apiUrl, userId, locationId, partnerId);
            synchronized (objectWrite) {
                // Blocks go in a fixed order: API URL, user id, location id as hex id, then
                // partner id.
                msgBuilder.initSmallMsg((byte) 10,
                        (byte) 15,
                        (byte) -128
                );
                msgBuilder.addBlockString(apiUrl);
                msgBuilder.addBlockString(userId);
                msgBuilder.addBlockIDHex(locationId);
                msgBuilder.addBlockString(partnerId);
                write(msgBuilder.build());
            }
        }
    }

    protected void setHttpCerts(byte[] certs, int totalPart, int currentPart) {
        if (isReady()) {
            ILogR.D(TAG, "setHttpCerts", certs.length, "totatPart", totalPart, "currentPart", currentPart);
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10,
                        (byte) 15,
                        (byte) -127
                );
                // Certificates are sent in pieces: the caller splits them and numbers each call
                // with the total and current part in data1 and data2.
                msgBuilder.writeMsgCmdData(totalPart, currentPart);
                msgBuilder.addBlockLargeData(certs);
                write(msgBuilder.build());
            }
        }
    }

    public void setMqttUrl(int isTls, String url, String topic, int mqttPort) {
        if (isReady()) {
            ILogR.D(TAG, "setMqttUrl: ", isTls, url, topic, mqttPort);
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10,
                        (byte) 15,
                        (byte) -124
                );
                // isTls goes in data1 as given; the blocks follow in order: URL, topic, then the
                // port as a short.
                msgBuilder.writeMsgCmdData(isTls, 0);
                msgBuilder.addBlockString(url);
                msgBuilder.addBlockString(topic);
                msgBuilder.addBlockShort(mqttPort);
                write(msgBuilder.build());
            }
        }
    }

    protected void setMqttCert(byte[] certs, int totalPart, int currentPart) {
        if (isReady()) {
            ILogR.D(TAG, "setMqttCert", certs.length, "totatPart", totalPart, "currentPart", currentPart);
            synchronized (objectWrite) {
                msgBuilder.initSmallMsg((byte) 10,
                        (byte) 15,
                        (byte) -123
                );
                // Same part scheme as setHttpCerts, but under extra -123 for the MQTT certificate.
                msgBuilder.writeMsgCmdData(totalPart, currentPart);
                msgBuilder.addBlockLargeData(certs);
                write(msgBuilder.build());
            }
        }
    }


    public void getNetworkInterfaceInfos() {
        if (isReady()) {
            synchronized (objectWrite) {
                // Only the header is sent; each reply is handled as section 15 extra 1 and carries
                // the interface count and index.
                write(msgBuilder.initSmallMsg(
                        (byte) 12,
                        (byte) 15,
                        (byte) 1
                ).build());
            }
        }
    }

    //region Advanced Functions


    private final Runnable writeDataTimeout = this::onConnectionFailure;

    /**
     * Protected so subclasses can send raw frames; it relies on characteristicWrite being set at
     * service discovery.
     */
    protected void write(byte[] data) {
        mBleConnectionHandler.write(characteristicWrite, data);
    }
    //endregion

    protected boolean isReady() {
        return isReady;
    }

}
