/*
 * Runs a Bluetooth LE configuration session with a device. When the connection is ready it waits
 * one second and requests the device status. It stores the reported mac, provision status and
 * mode, then asks for the firmware version and reports either readiness or failure through the
 * abstract callbacks. Mesh-key, certificate and device-info setters send only the first message of
 * their exchange. onStatusNotify then sends each next message on every acknowledgement, using
 * shared state (the keys queue, the certs buffer, timeUtc, ioTDevice, requireConnectWifi), until
 * it reports the step through onCurrentSettingStatus or onConfigCompleted. One msgBuilder is
 * reused for every outgoing message, so each send reinitialises it first.
 */
package rogo.iot.module.rogocoreimpl.app.wile;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTTimerMgmt;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

/**
 * Simple high level BLE Client of IoT Wile Provisioning Service:
 */
@Deprecated
public abstract class WileConfigHandler extends WileDirectBleClient {

    private final String TAG = "WileConfigHandler";

    /**
     * Part numbers are sent as the second command datum, and the device echoes them back in
     * msgData2. A device-info sync goes through part 2, then 3, then 8 or 9.
     */
    private final int SYNC_FIRST_PART = 2;
    private final int SYNC_SECOND_PART = 3;
    private final int SYNC_LAST_PART_WITHOUT_CONNECT_WIFI = 8;
    private final int SYNC_LAST_PART_WITH_CONNECT_WIFI = 9;

    /**
     * Shared by every exchange. Each send calls initSmallMsg before adding blocks, so no content
     * carries over from the previous message.
     */
    private IoTMsgBlockBuilder msgBuilder;

    public WileConfigHandler(IoTBleConnectionHandler mBleConnectionHandler) {
        super(mBleConnectionHandler);
        msgBuilder = new IoTMsgBlockBuilder(); // msg builder
    }

    /**
     * Bytes of the certificate being uploaded, set by setHttpsCerts or setMqttCert and sliced by
     * getByteCert. Starting either upload replaces the buffer used by any upload still in
     * progress.
     */
    private byte[] certs;

    /**
     * Acknowledgements are routed by section and sectionExtra, and combinations not listed here
     * are ignored. In section -62 a failed acknowledgement reports nothing, while the other
     * sections pass the success flag on.
     */
    @Override
    protected void onStatusNotify(byte section,
                                  byte sectionExtra,
                                  boolean success,
                                  byte msgData1,
                                  byte msgData2) {
        ILogR.D("ConfigWileHandlerImpl",
                "onStatusNotify",
                "section", String.format("%02x", section),
                "sectionExtra", String.format("%02x", sectionExtra),
                "sucesss", success,
                "msgData1", String.format("%02x", msgData1),
                "msgData2", String.format("%02x", msgData2));
        switch (section) {
            // Mesh-key exchange. The ack of the -55 header sends the first queued key. Each later
            // ack sends the next key, using -54 for network keys ("01") and -53 for app keys
            // ("02"), and an empty queue reports success. For example, with two network keys and
            // one app key: header -55, N1 as -54, N2 as -54, A1 as -53, and then success.
            case -62:
                if (success) {
                    if (sectionExtra == -55) {
                        String[] key = keys.removeFirst();
                        msgBuilder.initSmallMsg((byte) 10, (byte) -62, (byte) -54);
                        // key[2] is the key's 1-based index within its own list, and it is sent as
                        // the first command datum.
                        msgBuilder.writeMsgCmdData(Integer.parseInt(key[2]), 0);
                        msgBuilder.addBlockUuidV4(key[0]);
                        write(msgBuilder.build());
                    } else {
                        if (sectionExtra == -54) {
                            if (keys.isEmpty()) {
                                onCurrentSettingStatus(WileConfigStep.CONFIG_BLE_MESH_KEY, true);
                                break;
                            }
                            String[] key = keys.removeFirst();
                            if (key[1].equals("01")) {
                                msgBuilder.initSmallMsg((byte) 10, (byte) -62, (byte) -54);
                            } else {
                                msgBuilder.initSmallMsg((byte) 10, (byte) -62, (byte) -53);
                            }
                            msgBuilder.writeMsgCmdData(Integer.parseInt(key[2]), 0);
                            msgBuilder.addBlockUuidV4(key[0]);
                            write(msgBuilder.build());
                        } else {
                            if(sectionExtra == -53){
                                if(keys.size() > 0){
                                    String[] key = keys.removeFirst();
                                    msgBuilder.initSmallMsg((byte) 10, (byte) -62, (byte) -53);
                                    msgBuilder.writeMsgCmdData(Integer.parseInt(key[2]), 0);
                                    msgBuilder.addBlockUuidV4(key[0]);
                                    write(msgBuilder.build());
                                }else {
                                    onCurrentSettingStatus(WileConfigStep.CONFIG_BLE_MESH_KEY, true);
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
                if(sectionExtra == 5){
                    if (success) {
                        // msgData2 holds the sync part number that the device has just
                        // acknowledged.
                        int syncPart = ByteUtil.getUByte2Int(msgData2);
                        ILogR.D("ConfigWileHandlerImpl device dev join ", syncPart);
                        switch (syncPart) {
                            // Part 3 carries one element block for each element id that has an
                            // info entry. An element with devType 0 falls back to the device's
                            // devType, and ids without info are skipped.
                            case SYNC_FIRST_PART:
                                msgBuilder.initSmallMsg((byte) 10, (byte) 4, (byte) 5);
                                msgBuilder.writeMsgCmdData(timeUtc, SYNC_SECOND_PART);
                                for (int element : ioTDevice.getElementIds()) {
                                    IoTElementInfo elementInfo = ioTDevice.getElementInfos().get(element);
                                    if (elementInfo != null) {
                                        int devType = elementInfo.getDevType();
                                        int[] attrs = elementInfo.getAttrs();
                                        ILogR.D("ConfigWileHandlerImpl getElementIds ", element, elementInfo.getDevType(), Arrays.toString(elementInfo.getAttrs()));
                                        msgBuilder.addBlockElmTypeAttrs(element, devType != 0 ? devType : ioTDevice.getDevType(), attrs);
                                    }
                                }
                                ILogR.D("ConfigWileHandlerImpl build part 2 ", syncPart);
                                write(msgBuilder.build());
                                break;
                            // The last part is numbered 9 when a Wi-Fi connection was requested
                            // and 8 otherwise. It carries the phone's current time in
                            // milliseconds.
                            case SYNC_SECOND_PART:
                                msgBuilder.initSmallMsg((byte) 10, (byte) 4, (byte) 5);
                                if(requireConnectWifi){
                                    msgBuilder.writeMsgCmdData(timeUtc, SYNC_LAST_PART_WITH_CONNECT_WIFI);
                                }else {
                                    msgBuilder.writeMsgCmdData(timeUtc,SYNC_LAST_PART_WITHOUT_CONNECT_WIFI);
                                }
                                msgBuilder.addBlockTimeDate(new Date().getTime());
                                write(msgBuilder.build());
                                break;
                            // An ack of either final part number ends the sync.
                            case SYNC_LAST_PART_WITHOUT_CONNECT_WIFI:
                            case SYNC_LAST_PART_WITH_CONNECT_WIFI:
                                onConfigCompleted();
                                break;
                        }
                    } else {
                        onCurrentSettingStatus(WileConfigStep.SYNCING_DEVICE_INFO, false);
                    }
                }
                // This is checked separately from the sectionExtra 5 branch. The identify result
                // is reported with its success flag, and setOTAInfo(true) runs even when success
                // is false.
                if(sectionExtra == 3){
                    onCurrentSettingStatus(WileConfigStep.CONFIG_DEVICE_IDENTIFY,success);
                    setOTAInfo(true);
                }

                break;
            case 15:
                if (sectionExtra == 34) {
                    onCurrentSettingStatus(WileConfigStep.CONFIG_SSID_PWD, success);
                } else if (sectionExtra == -128) {
                    onCurrentSettingStatus(WileConfigStep.CONFIG_API_URL, success);
                } else if (sectionExtra == -127) {
                    // msgData1 holds the total number of parts and msgData2 holds the part just
                    // accepted. For example, a 1000-byte certificate with an MTU of 247 gives a
                    // payload of 236 and 5 parts. The ack of 4/5 sends bytes 944 to 999 (56 bytes)
                    // as part 5, and the ack of 5/5 reports success.
                    if (success) {
                        int totalPart = ByteUtil.getUByte2Int(msgData1);
                        int currentPart = ByteUtil.getUByte2Int(msgData2);
                        ILogR.D("WileConfigHandler", "Set https cert ", "totalPart", totalPart, "currentPart", currentPart);
                        if (totalPart == currentPart) {
                            onCurrentSettingStatus(WileConfigStep.CONFIG_HTTPS_CERT, true);
                        } else {
                            // The chunk size is recomputed from the current MTU, so it matches the
                            // first part only while the MTU stays the same.
                            int sizePayload = getPayloadSize();
                            currentPart += 1;
                            setHttpCerts(getByteCert(sizePayload, currentPart), totalPart, currentPart);
                        }
                    } else {
                        onCurrentSettingStatus(WileConfigStep.CONFIG_HTTPS_CERT, false);
                    }
                } else if (sectionExtra == -124) {
                    onCurrentSettingStatus(WileConfigStep.CONFIG_MQTT_URL, success);
                } else if (sectionExtra == -123) {
                    // Same chunked scheme as the HTTPS certificate, but it reports
                    // CONFIG_MQTT_CERT and resends through setMqttCert.
                    if (success) {
                        int totalPart = ByteUtil.getUByte2Int(msgData1);
                        int currentPart = ByteUtil.getUByte2Int(msgData2);
                        ILogR.D("WileConfigHandler", "Set https cert ", "totalPart", totalPart, "currentPart", currentPart);
                        if (totalPart == currentPart) {
                            onCurrentSettingStatus(WileConfigStep.CONFIG_MQTT_CERT, true);
                        } else {
                            int sizePayload = getPayloadSize();
                            currentPart += 1;
                            setMqttCert(getByteCert(sizePayload, currentPart), totalPart, currentPart);
                        }
                    } else {
                        onCurrentSettingStatus(WileConfigStep.CONFIG_MQTT_CERT, false);
                    }
                } else if (sectionExtra == -4) {
                    onCurrentSettingStatus(WileConfigStep.CONFIG_OTA_INFO, success);
                }
                break;
        }
    }

    /**
     * Captured once when a sync starts and reused as the first command datum of every later part,
     * so all parts of one sync share it.
     */
    private int timeUtc = 0;
    private IoTDevice ioTDevice;
    private boolean requireConnectWifi;
    /**
     * Stores the device, the time and the Wi-Fi flag for the later parts, then sends part 2. A mac
     * containing '-' goes as a UUID block, and any other mac goes as hex with its colons removed.
     * The mac must be non-null.
     */
    public void syncDeviceInfo(IoTDevice ioTDevice, int eid, int rootEid, int protocol, int nwkAddr, int groupEid, boolean requireConnectWifi){
        this.ioTDevice = ioTDevice;
        timeUtc = TimeUtil.getAppUtc();
        this.requireConnectWifi = requireConnectWifi;
        msgBuilder.initSmallMsg((byte) 10, (byte) 4, (byte) 5);
        msgBuilder.writeMsgCmdData(timeUtc, SYNC_FIRST_PART);
        msgBuilder.addBlockIDHex(ioTDevice.getUuid());
        String mac = ioTDevice.getMac();
        if (mac.contains("-")) {
            msgBuilder.addBlockMacUuidV4(mac);
        } else {
            msgBuilder.addBlockMacHex(mac.replace(":", ""));
        }
        msgBuilder.addBlockEidInfo(eid, rootEid, protocol, nwkAddr, ioTDevice.getManufacturer(), ioTDevice.getDevType(), ioTDevice.getElementIds().length, groupEid);
        this.write(msgBuilder.build());

    }

    /**
     * Pending mesh keys, each stored as {uuid, "01" for network or "02" for app, 1-based index}.
     * setBleMeshKey fills it and onStatusNotify drains it one key per acknowledgement.
     */
    LinkedList<String[]> keys = new LinkedList<>();

    String ssidConnect;

    /**
     * Keeps the SSID and confirm flag for the getters below before delegating the actual send.
     */
    @Override
    public void setWifiConnect(int infNo, String ssid, String pwd, boolean isConfirm) {
        ssidConnect = ssid;
        isRequireWifiConnect = isConfirm;
        super.setWifiConnect(infNo, ssid, pwd, isConfirm);
    }

    /**
     * Sends only the header, which holds both key counts and the mesh UUID. The queue is rebuilt
     * beforehand, network keys first, so the keys go out one by one as acks arrive.
     */
    public void setBleMeshKey(MeshKeyInfo meshKeyInfo) {
        msgBuilder.initSmallMsg((byte) 10, (byte) -62, (byte) -55);
        msgBuilder.writeMsgCmdData(meshKeyInfo.getNetworkKeys().length, meshKeyInfo.getAppKeys().length);
        msgBuilder.addBlockUuidV4(meshKeyInfo.getUuid());
        keys.clear();
        int index = 1;
        for (String uuid : meshKeyInfo.getNetworkKeys()) {
            keys.add(new String[]{uuid, "01", index + ""});
            index++;
        }
        index = 1;
        for (String uuid : meshKeyInfo.getAppKeys()) {
            keys.add(new String[]{uuid, "02", index + ""});
            index++;
        }
        write(msgBuilder.build());
    }

    /**
     * Reserves 11 bytes of the MTU for each message. An MTU of 11 or less gives a size of 0 or
     * below, and then the certificate setters send nothing.
     */
    public int getPayloadSize() {
        ILogR.D(TAG, "get_payload_size, mtu: ", getMtuSize());
        return getMtuSize() - 11;
    }

    /**
     * Part count is payload-size ceiling division. For example, 1000 bytes at 236 gives 4 full
     * parts plus a remainder, so 5 parts. getBytes uses the platform default charset, and an empty
     * certificate gives 0 parts with an empty first chunk.
     */
    public void setHttpsCerts(String cert) {
        int sizePayload = getPayloadSize();
        if (sizePayload > 0) {
            certs = cert.getBytes();
            int totalParts = certs.length / sizePayload;
            if (certs.length % sizePayload > 0) {
                totalParts++;
            }
            setHttpCerts(getByteCert(sizePayload, 1), totalParts, 1);
        }
    }


    /**
     * Same chunking as setHttpsCerts. It uses the shared certs buffer and is acknowledged under
     * sectionExtra -123.
     */
    public void setMqttCert(String cert) {
        int sizePayload = getPayloadSize();
        if (sizePayload > 0) {
            certs = cert.getBytes();
            int totalParts = certs.length / sizePayload;
            if (certs.length % sizePayload > 0) {
                totalParts++;
            }
            setMqttCert(getByteCert(sizePayload, 1), totalParts, 1);
        }
    }

    /**
     * Parts are 1-based and cover the range [(part-1)*size, min(part*size, length)). For example,
     * size 236 and part 2 copies bytes 236 to 471.
     */
    public byte[] getByteCert(int payloadSize, int currentPart) {
        int indexStart = (payloadSize * currentPart) - payloadSize;
        int indexEnd = (payloadSize * currentPart);
        if (indexEnd > certs.length) {
            indexEnd = certs.length;
        }
        byte[] payloadCert = new byte[indexEnd - indexStart];
        int index = 0;
        for (int i = indexStart; i < indexEnd; i++) {
            payloadCert[index] = certs[i];
            index++;
        }
        return payloadCert;
    }

    /**
     * Stays -1 until the status reply arrives. After that, 0 lets the version callback report
     * readiness, and any other value is reported as a failure.
     */
    private int provisionStatus = -1;
    private int wileMode;
    private boolean isRequireWifiConnect = false;
    private byte[] fwVersion;
    private String mac;

    /**
     * Acts only once the provision status is known. A version that arrives before the status reply
     * is stored without reporting anything.
     */
    @Override
    protected void onDeviceVersionStatus(int versionType, byte[] versionCode) {
        this.fwVersion = versionCode;
        if (provisionStatus != -1) {
            if (provisionStatus == 0) {
                onDeviceReadyConfig(versionCode);
            } else {
                onConfigFailure(-1, "Device already config");
            }
        }
    }

    protected abstract void onDeviceReadyConfig(byte[] versionCode);

    protected abstract void onCurrentSettingStatus(WileConfigStep step, boolean success);

    @Override
    protected void onRogoDeviceBleConnectionStatus(int status) {
        ILogR.D(TAG, "onWileConnectionStatus", status);
    }

    @Override
    protected void onConnectionFailure() {
        onConfigFailure(ERROR_CFG_CONNECTION_FAILURE, "Connection failure!");
    }

    @Override
    protected void onTimeDate(long timeDate) {

    }

    public String getMac() {
        return mac;
    }

    private static final int ERROR_CFG_CONNECTION_FAILURE = 20;

    protected abstract void onConfigCompleted();

    /**
     * The one-second delay comes before sending the (-58, -1) message, which matches the section
     * and extra that onNotifyMsg handles. A random UUID is used as the timer key, so repeated
     * calls each schedule their own send.
     */
    @Override
    protected void onRogoDeviceBleConnectionReady() {
        IoTTimerMgmt.scheduleRunnable(1000L, UUID.randomUUID().toString(), () -> sendMsg((byte) 12, (byte) -58, (byte) -1, null));
    }


    protected abstract void onConfigFailure(int errorCode, String message);

    @Override
    protected void onDeviceProvisionStatus(String mac, int provisionStatus, int data) {

    }

    /**
     * On the status reply it stores mac, provisionStatus and wileMode. The version is requested
     * only if none is held yet. The readiness or failure report then happens in
     * onDeviceVersionStatus when that version arrives.
     */
    @Override
    protected void onNotifyMsg(byte section, byte sectionExtra, IoTMsgBlockReader msgBlockReader) {
        switch (section) {
            case -58:
                switch (sectionExtra) {
                    case -1:
                        mac = msgBlockReader.readCheckMac();
                        provisionStatus = msgBlockReader.getMsgCmdData1Int(); // provisionStatus
                        wileMode = msgBlockReader.getMsgCmdData2Int();
                        ILogR.D(TAG, "onWileStatus:provisionStatus", provisionStatus, "wileMode", wileMode, "mac", mac);
                        if (fwVersion == null) {
                            getFwVersion(3);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Reflects isConfirm from the last setWifiConnect call. It is separate from
     * requireConnectWifi, which syncDeviceInfo uses to choose the last part number.
     */
    public boolean isRequireWifiConnect() {
        return isRequireWifiConnect;
    }

    public String getSsidConnect() {
        return ssidConnect;
    }
}
