package rogo.iot.standin.ble;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.common.bleuuid.WileDirectUuid;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;
import rogo.iot.standin.CloudStandIn;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubLan;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Stand-in for a Wile-direct (Wi-Fi) device set up over BLE or the LAN. Unprovisioned, it
 * advertises the Wile service with its product id (manufacturer data FF FF 72 67 + 8 bytes) and
 * takes GATT connections on it; a passive one instead connects to this machine's GATT server when
 * that advertises the passive service and writes 0x00 + its product id. On the LAN
 * ({@link #onLan}) it announces itself by mDNS and takes the app's frames over TCP
 * ({@link HubLan}). On any link it reads the app's frames with the project's reader and answers
 * with its builder in the frames' form (small over BLE, full over the LAN), as the device does:
 * provision status, firmware version, network interfaces, Wi-Fi scan (the networks around it) and
 * connect (checked against their passwords), cloud info, certificates and mesh keys (kept), device
 * info, or a cloud-config code with which it joins the cloud itself ({@link #joinsByCloudCode}).
 * Once its device info is synced (or it has joined) it is provisioned: it advertises the
 * provisioned service with its id encoded by its and its location's checksums, and keeps taking
 * GATT connections, and applies the controls it is sent (SET_UNACK or SET_ACK, STATE, extra 0, as
 * the hubs do) to its elements' state ({@link #device}); the app asks no ack or state over BLE.
 */
public class WileDirectDeviceStandIn extends SimBleDevice {
    public static final int UNPROVISIONED = 0;
    public static final int PROVISIONED = 1;
    public static final int PROVISION_BY_CLOUD_CODE = 26;
    /** Interface statuses as the SDK reads them. */
    public static final int WIFI_CONNECTED = 2;
    public static final int WIFI_DISCONNECTED = 4;
    public static final int WIFI_WRONG_PASSWORD = 20;
    public static final int WIFI_NOT_FOUND = 21;
    /** Its one interface: number 0, type 2 (Wi-Fi). */
    private static final int INF_WIFI = 0;
    private static final int INF_TYPE_WIFI = 2;
    private static final int SCAN_DONE = 2;
    /** Device info parts (msgData2 of DEVICE___SYNC_DEV_JOINED). */
    private static final int PART_INFO = 2;
    private static final int PART_ELEMENTS = 3;
    private static final int PART_LAST = 8;
    private static final int PART_LAST_CONNECT_WIFI = 9;
    private static final byte[] VENDOR = {0x72, 0x67};
    private static final Pattern HEX_ID = Pattern.compile("[0-9A-Fa-f]{16}");
    private static final String TAG = "WileDirectDeviceStandIn";

    /** A Wi-Fi network around the device. */
    private static final class Wifi {
        final String ssid;
        final int authType;
        final int rssi;
        final String password;

        Wifi(String ssid, int authType, int rssi, String password) {
            this.ssid = ssid;
            this.authType = authType;
            this.rssi = rssi;
            this.password = password;
        }
    }

    /** 16 hex digits. */
    public final String productId;
    public final boolean passive;
    public final byte[] firmware = {1, 2, 0, 7};
    private final List<Wifi> wifis = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream certPart = new ByteArrayOutputStream();
    private int certParts;
    /** The tid of the frame being answered, and of its answers: -1 for the small form of BLE. */
    private int tid = -1;

    public volatile int provisionStatus = UNPROVISIONED;
    public volatile int wifiStatus = WIFI_DISCONNECTED;
    public volatile String wifiSsid;
    /** Cloud info it was given. */
    public volatile String apiUrl;
    public volatile String userId;
    public volatile String locationId;
    public volatile String partnerId;
    public volatile String httpCert;
    public volatile String mqttUrl;
    public volatile String mqttEndpoint;
    public volatile int mqttPort;
    public volatile String mqttCert;
    public volatile String meshUuid;
    public final List<String> netKeys = new CopyOnWriteArrayList<>();
    public final List<String> appKeys = new CopyOnWriteArrayList<>();
    /** Device info it was given: its cloud uuid, {eid, root eid, protocol, address, manufacturer, type, elements, group}, element infos. */
    public volatile String uuid;
    public volatile int[] eidInfo;
    public final List<int[]> elements = new CopyOnWriteArrayList<>();
    /** The cloud-config code and verify id it was given. */
    public volatile String cloudConfigCode;
    public volatile String cloudConfigVerifyId;
    /** Where it joins by cloud code, and as what once it has. */
    private volatile CloudStandIn cloud;
    public volatile HubStandIn hub;
    /** Once set up, the device as the hubs keep theirs: its elements and their state. */
    public volatile HubDevice device;

    /**
     * mac "AA:BB:CC:DD:EE:FF"; productId 16 hex digits (advertised in its manufacturer data) or a
     * model id of the SDK's BLE name table (advertised as its name).
     */
    public WileDirectDeviceStandIn(String mac, String productId, boolean passive) {
        super(mac, HEX_ID.matcher(productId).matches() ? "Wile " + mac.substring(mac.length() - 5).replace(":", "") : productId,
                -55, null);
        this.productId = productId.toUpperCase();
        this.passive = passive;
        if (!passive) {
            setScanRecord(advertisement(ad(AD_FLAGS, (byte) 0x06),
                    ad(AD_UUID16_COMPLETE, uuid16(WileDirectUuid.UUID_WILEDIRECT_SERVICE)),
                    ad(AD_MANUFACTURER_DATA, concat(new byte[]{(byte) 0xFF, (byte) 0xFF}, VENDOR,
                            HEX_ID.matcher(productId).matches() ? ByteUtil.hexToBytes(this.productId) : new byte[0]))));
        }
    }

    /**
     * A device that joins the cloud by itself with the cloud-config code the app gives it
     * (provision status 26): it redeems the code at the stand-in cloud and joins the user's
     * location as a hub does (HubStandIn.setupWithCode).
     */
    public WileDirectDeviceStandIn joinsByCloudCode(CloudStandIn cloud) {
        this.cloud = cloud;
        provisionStatus = PROVISION_BY_CLOUD_CODE;
        return this;
    }

    /** A network the device can see (rssi in dBm, negative) and its password. */
    public WileDirectDeviceStandIn wifi(String ssid, int authType, int rssi, String password) {
        wifis.add(new Wifi(ssid, authType, rssi, password));
        return this;
    }

    //region BLE links

    @Override
    public boolean hasCharacteristic(UUID service, UUID characteristic) {
        return WileDirectUuid.UUID_WILEDIRECT_SERVICE.equals(service)
                && (WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_WRITE.equals(characteristic)
                || WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY.equals(characteristic));
    }

    @Override
    protected void onWrite(Link link, UUID characteristic, byte[] value) {
        if (WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_WRITE.equals(characteristic)) {
            onFrame(value, false, frame -> link.notify(WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY, frame));
        }
    }

    @Override
    protected void onServerAdvertising(UUID[] services) {
        if (passive && provisionStatus == UNPROVISIONED && List.of(services).contains(WileDirectUuid.UUID_WILEDIRECT_SERVICE_UNPROV_PASSIVE)) {
            serverConnect();
            serverEnableNotify(WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_NOTIFY);
            serverWrite(WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_WRITE, concat(new byte[]{0}, ByteUtil.hexToBytes(productId)));
        }
    }

    @Override
    protected void onServerNotification(UUID characteristic, byte[] value) {
        onFrame(value, false, frame -> serverWrite(WileDirectUuid.UUID_WILEDIRECT_CHARACTERISTIC_WRITE, frame));
    }

    /**
     * It waits for setup on the LAN too: announced by mDNS as service type wiledirectcfg, instance
     * name 72_{product id}_{mac}, it takes the app's frames in their full form over TCP.
     */
    public WileDirectDeviceStandIn onLan() throws Exception {
        HubLan.start("_wiledirectcfg._tcp.local.", "72_" + productId + "_" + mac, "wile-" + mac.replace(":", ""),
                (frame, reply) -> onFrame(frame, true, reply));
        return this;
    }

    //endregion

    //region frames

    /** One frame of the app: the small form (5 header bytes, then blocks) or the full one (with tid and sender). */
    private synchronized void onFrame(byte[] frame, boolean full, Consumer<byte[]> send) {
        if (frame.length < 5) {
            return;
        }
        IoTMsgBlockReader in = new IoTMsgBlockReader();
        if (full) {
            in.loadFullMsg(frame);
        } else {
            in.loadSmallMsg(frame);
        }
        tid = full ? in.getTid() : -1;
        byte type = frame[0];
        byte section = frame[1];
        byte extra = frame[2];
        ILogR.D(TAG, "frame", ByteUtil.bytesToHex(frame));
        if (type == IoTMsgCmdType.GET) {
            get(in, section, extra, send);
        } else if (type == IoTMsgCmdType.SET_ACK) {
            set(in, frame, section, extra, send);
        } else if (type == IoTMsgCmdType.SET_UNACK && section == IoTMsgCmdSection.STATE) {
            control(in);
        }
    }

    private void get(IoTMsgBlockReader in, byte section, byte extra, Consumer<byte[]> send) {
        if (section == IoTMsgCmdSection.WILE && extra == IoTMsgCmdSectionExtra.WILE___PROVISION_STATUS_DEPRECATED
                || section == IoTMsgCmdSection.DEVICE && extra == IoTMsgCmdSectionExtra.DEVICE___PROVISIONNING_INFO) {
            IoTMsgBlockBuilder out = notify(section, extra, provisionStatus, 0);
            out.addBlockMacHex(mac.replace(":", ""));
            send.accept(out.build());
        } else if (section == IoTMsgCmdSection.CONFIG && extra == IoTMsgCmdSectionExtra.CONFIG___VER_INFO_DEPRECATED
                || section == IoTMsgCmdSection.DEVICE && extra == IoTMsgCmdSectionExtra.DEVICE___VERSION_INFO) {
            IoTMsgBlockBuilder out = notify(section, extra, in.getMsgCmdData1Int(), 0);
            out.addBlockVersion(firmware);
            send.accept(out.build());
        } else if (section == IoTMsgCmdSection.CONFIG && extra == IoTMsgCmdSectionExtra.CONFIG___NETWORK_INTERFACES) {
            IoTMsgBlockBuilder out = notify(section, extra, 1, 0);
            out.addBlockNetworkInterfaceInfo(INF_WIFI, INF_TYPE_WIFI);
            out.addBlockNetworkInterfaceStatus(wifiStatusBlock());
            send.accept(out.build());
        }
    }

    private void set(IoTMsgBlockReader in, byte[] frame, byte section, byte extra, Consumer<byte[]> send) {
        int data1 = in.getMsgCmdData1Int();
        int data2 = in.getMsgCmdData2Int();
        boolean ok = true;
        List<byte[]> then = new ArrayList<>();
        if (section == IoTMsgCmdSection.CONFIG) {
            switch (extra) {
                case IoTMsgCmdSectionExtra.CONFIG___WIFI_SCAN:
                    // data1 seconds (0 stops), data2 the interface
                    if (data1 > 0) {
                        for (Wifi wifi : wifis) {
                            IoTMsgBlockBuilder out = notify(section, IoTMsgCmdSectionExtra.CONFIG___WIFI_SCAN_RESULT, wifi.authType, -wifi.rssi);
                            out.addBlockString(wifi.ssid);
                            then.add(out.build());
                        }
                        then.add(notify(section, extra, data2, SCAN_DONE).build());
                    }
                    break;
                case IoTMsgCmdSectionExtra.CONFIG___WIFI_SSID_PWD:
                    then.add(connectWifi(data2, in.readCheckString(), in.readCheckString()));
                    break;
                case IoTMsgCmdSectionExtra.CONFIG___CLOUD_DATA:
                    apiUrl = in.readCheckString();
                    userId = in.readCheckString();
                    locationId = in.readCheckHexId();
                    partnerId = in.readCheckString();
                    ok = apiUrl != null && userId != null && locationId != null && partnerId != null;
                    break;
                case IoTMsgCmdSectionExtra.CONFIG___HTTPS_CERT:
                case IoTMsgCmdSectionExtra.CONFIG___MQTT_CERT:
                    ok = certPart(data1, data2, in.readCheckBlockLargerDataRawToBytes(), extra == IoTMsgCmdSectionExtra.CONFIG___HTTPS_CERT);
                    break;
                case IoTMsgCmdSectionExtra.CONFIG___MQTT_URL:
                    mqttUrl = in.readCheckString();
                    mqttEndpoint = in.readCheckString();
                    mqttPort = in.readCheckBlockShort();
                    ok = mqttUrl != null && mqttEndpoint != null && mqttPort > 0;
                    break;
                case IoTMsgCmdSectionExtra.CONFIG___OTA_INFO:
                    break;
                default:
                    ok = false;
            }
        } else if (section == IoTMsgCmdSection.MESH) {
            String key = in.readCheckUuidV4WithDash();
            switch (extra) {
                case IoTMsgCmdSectionExtra.MESH___KEY_INFO:
                    meshUuid = key;
                    netKeys.clear();
                    appKeys.clear();
                    break;
                case IoTMsgCmdSectionExtra.MESH___KEY_NWK:
                    ok = key != null && data1 == netKeys.size() + 1 && netKeys.add(key);
                    break;
                case IoTMsgCmdSectionExtra.MESH___KEY_APP:
                    ok = key != null && data1 == appKeys.size() + 1 && appKeys.add(key);
                    break;
                default:
                    ok = false;
            }
            ok &= key != null;
        } else if (section == IoTMsgCmdSection.DEVICE) {
            switch (extra) {
                case IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED:
                    ok = deviceInfoPart(in, data2);
                    break;
                case IoTMsgCmdSectionExtra.DEVICE___AUTH_CLOUD_CODE:
                    byte[] code = ByteUtil.hexToBytes(in.readCheckHexId());
                    byte[] verifyId = ByteUtil.hexToBytes(in.readCheckHexId());
                    for (int i = 0; i < verifyId.length; i++) {
                        verifyId[i] = (byte) (verifyId[i] - code[i]);
                    }
                    cloudConfigCode = ByteUtil.bytesToHex(code);
                    cloudConfigVerifyId = ByteUtil.bytesToHex(verifyId);
                    ok = cloud != null && provisionStatus == PROVISION_BY_CLOUD_CODE;
                    if (ok) {
                        new Thread(this::joinByCloudCode, TAG).start();
                    }
                    break;
                case IoTMsgCmdSectionExtra.DEVICE___IDENTIFY:
                    break;
                default:
                    ok = false;
            }
        } else if (section == IoTMsgCmdSection.STATE) {
            ok = control(in);
        } else {
            ok = false;
        }
        // the ack echoes the command's data (the part numbers of certificates and device info)
        IoTMsgBlockBuilder ack = new IoTMsgBlockBuilder().initMsg(ok ? IoTMsgCmdType.NOTIFY_SUCCESS : IoTMsgCmdType.NOTIFY_FAILURE, section, extra, tid);
        ack.writeMsgCmdData(frame[3], frame[4]);
        send.accept(ack.build());
        if (ok) {
            then.forEach(send);
        }
    }

    private byte[] connectWifi(int infNo, String ssid, String password) {
        Wifi found = null;
        for (Wifi wifi : wifis) {
            if (wifi.ssid.equals(ssid)) {
                found = wifi;
            }
        }
        if (found == null) {
            wifiStatus = WIFI_NOT_FOUND;
        } else if (!found.password.equals(password)) {
            wifiStatus = WIFI_WRONG_PASSWORD;
        } else {
            wifiStatus = WIFI_CONNECTED;
            wifiSsid = ssid;
        }
        IoTMsgBlockBuilder out = notify(IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___NETWORK_INTERFACE_STATUS, infNo, INF_TYPE_WIFI);
        out.addBlockNetworkInterfaceStatus(wifiStatusBlock());
        return out.build();
    }

    /** {status, auth, strength} of its Wi-Fi. */
    private int[] wifiStatusBlock() {
        for (Wifi wifi : wifis) {
            if (wifiStatus == WIFI_CONNECTED && wifi.ssid.equals(wifiSsid)) {
                return new int[]{wifiStatus, wifi.authType, -wifi.rssi};
            }
        }
        return new int[]{wifiStatus, 0, 0};
    }

    /** Certificates come in parts 1..total; a part out of order is refused. */
    private boolean certPart(int total, int part, byte[] bytes, boolean http) {
        if (bytes == null || part < 1 || part > total || part != certParts + 1) {
            certPart.reset();
            certParts = 0;
            return false;
        }
        certPart.writeBytes(bytes);
        certParts = part;
        if (part == total) {
            String cert = certPart.toString();
            if (http) {
                httpCert = cert;
            } else {
                mqttCert = cert;
            }
            certPart.reset();
            certParts = 0;
        }
        return true;
    }

    /** Part 2 its id, MAC and eid info, part 3 its elements, part 8/9 the time: then it is provisioned. */
    private boolean deviceInfoPart(IoTMsgBlockReader in, int part) {
        switch (part) {
            case PART_INFO:
                String id = in.readCheckHexId();
                String macGiven = in.readCheckMac();
                int[] info = in.readCheckEidInfo();
                if (id == null || macGiven == null || info == null || info.length < 8 || locationId == null) {
                    return false;
                }
                uuid = id;
                eidInfo = info;
                elements.clear();
                // over the LAN the elements and the time come in this part too
                return tid == -1 || elements(in) && time(in);
            case PART_ELEMENTS:
                return elements(in);
            case PART_LAST:
            case PART_LAST_CONNECT_WIFI:
                return time(in);
            default:
                return false;
        }
    }

    private boolean elements(IoTMsgBlockReader in) {
        for (int[] elm = in.readCheckElmTypeAttrs(); elm != null; elm = in.readCheckElmTypeAttrs()) {
            elements.add(elm);
        }
        return uuid != null && elements.size() == eidInfo[6];
    }

    /** The time ends the device info: then it is provisioned. */
    private boolean time(IoTMsgBlockReader in) {
        if (uuid == null || in.readCheckTimeDateUnix() <= 0) {
            return false;
        }
        device = new HubDevice(uuid, eidInfo[0], mac, productId, eidInfo[2], eidInfo[5], elements.stream().mapToInt(elm -> elm[0]).toArray(),
                elements.stream().flatMapToInt(elm -> Arrays.stream(elm, 2, elm.length)).toArray());
        provisioned();
        return true;
    }

    /** A control: the attribute value (block 80) to the target (block 44: its eid, protocol, elements); each element takes it. */
    private boolean control(IoTMsgBlockReader in) {
        int[] value = in.readCheckBlockAttrValue();
        int[] target = in.readCheckEidPrtcElms();
        if (value == null || target == null || device == null || target[0] != device.eid
                || Arrays.stream(target, 2, target.length).anyMatch(elm -> !device.hasElement(elm))) {
            return false;
        }
        Arrays.stream(target, 2, target.length).forEach(elm -> device.set(elm, value));
        ILogR.D(TAG, "control", Arrays.toString(value), Arrays.toString(target));
        return true;
    }

    /** Off the radio's thread: redeems the code and joins; then it is provisioned as that hub. */
    private void joinByCloudCode() {
        try {
            hub = HubStandIn.setupWithCode(cloud, cloudConfigVerifyId, cloudConfigCode);
            locationId = hub.locationId;
            uuid = hub.gateway().uuid;
            eidInfo = new int[]{hub.gateway().eid};
            device = hub.gateway();
            BleRadioStandIn.run(this::provisioned);
        } catch (Exception e) {
            ILogR.E(TAG, "join by cloud code", e);
        }
    }

    /**
     * Advertises the provisioned service: FF FF, its checksum, its 12-byte id each plus its and
     * the location's checksums, its eid.
     */
    private void provisioned() {
        provisionStatus = PROVISIONED;
        byte own = ByteUtil.getCheckSum(ByteUtil.hexToBytes(mac.replace(":", "")));
        byte sum = (byte) (own + ByteUtil.getCheckSum(ByteUtil.hexToBytes(locationId)));
        byte[] id = ByteUtil.hexToBytes(uuid);
        byte[] data = new byte[2 + 1 + id.length + 2];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xFF;
        data[2] = own;
        for (int i = 0; i < id.length; i++) {
            data[3 + i] = (byte) (id[i] + sum);
        }
        data[data.length - 2] = ByteUtil.getUShortB0(eidInfo[0]);
        data[data.length - 1] = ByteUtil.getUShortB1(eidInfo[0]);
        setScanRecord(advertisement(ad(AD_FLAGS, (byte) 0x06),
                ad(AD_UUID16_COMPLETE, uuid16(WileDirectUuid.UUID_WILEDIRECT_SERVICE_PROV)),
                ad(AD_MANUFACTURER_DATA, data)));
    }

    //endregion

    private IoTMsgBlockBuilder notify(byte section, byte extra, int data1, int data2) {
        IoTMsgBlockBuilder out = new IoTMsgBlockBuilder().initMsg(IoTMsgCmdType.NOTIFY_MSG, section, extra, tid);
        out.writeMsgCmdData(data1, data2);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
