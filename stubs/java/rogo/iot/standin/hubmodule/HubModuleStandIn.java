package rogo.iot.standin.hubmodule;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.deprecated.IDevIoTSyncDataHandler;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.entity.IoTUsbInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.service.IoTServiceDeviceApp;
import rogo.iot.module.utils.ByteUtil;

/**
 * Stand-in for the hub's own hardware module (the host-device module the SDK reaches through
 * {@link IoTServiceDevice#getDevIoT()} when it runs on a hub), a plain replacement written here.
 * Present only when the program is started as a hub (setting {@link IoTServiceDevice#HUB_SETTING}).
 * It has a MAC, device specs and a zigbee interface of its own, reports its radio networks (mesh
 * and zigbee) ready on each start and status check, takes the SDK's device app and gives it this
 * module as the sync-data handler, keeps what the SDK pushes (devices, smart commands, triggers,
 * schedules) and the external devices the SDK added for it, and passes on what a test does to the
 * hub: a zigbee USB dongle plugged in ({@link #plugZigbeeDongle}), a sharing code sent to it
 * ({@link #requestAuthen}). The radios themselves are not stood in: controls are only logged.
 */
public final class HubModuleStandIn implements IoTServiceDevice, IDevIoTSyncDataHandler {
    /** Product models of the cloud stand-in's catalogue: the hub itself, a zigbee USB dongle. */
    public static final String HUB_MODEL = "RGWLGW0A010001";
    public static final String ZIGBEE_DONGLE_MODEL = "DQASUB01000101";
    /** Radio network types of onRadioNwkStatus / getDeviceMacExt. */
    public static final int NWK_MESH = 1;
    public static final int NWK_ZIGBEE = 3;
    private static final int STATUS_READY = 1;
    private static final int VENDOR = 0x7267;
    private static final String TAG = "HubModuleStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HubModuleStandIn instance;

    /** An external device the SDK reported added (onExtDeviceAdded). */
    public record ExtDevice(String mac, String uuid, int eid) {
    }

    private final String mac = randomMac();
    private final String zigbeeMac = randomMac();
    private final Map<String, IoTDeviceSpecs> accessories = new ConcurrentHashMap<>();
    private final Map<String, ExtDevice> extDevices = new ConcurrentHashMap<>();
    /** Synced devices: uuid to devInfo {localEid, eid, nwkAddr, devType, subType, protocolCtl, manufacturer}. */
    private final Map<String, int[]> devices = new ConcurrentHashMap<>();
    /** Synced smart commands, triggers and schedules: id to smid (schedule commands: "schedule:{smid}:{eid}"). */
    private final Map<String, Integer> smartCmds = new ConcurrentHashMap<>();
    private final Map<String, Integer> smartTriggers = new ConcurrentHashMap<>();
    private final Map<String, Integer> schedules = new ConcurrentHashMap<>();
    private final CompletableFuture<String> started = new CompletableFuture<>();
    private volatile IoTServiceDeviceApp deviceApp;
    private volatile String devUuid;
    private volatile int localEid;

    private HubModuleStandIn() {
    }

    public static synchronized HubModuleStandIn instance() {
        if (instance == null) {
            instance = new HubModuleStandIn();
        }
        return instance;
    }

    private static String randomMac() {
        byte[] bytes = new byte[6];
        RANDOM.nextBytes(bytes);
        return ByteUtil.bytesToHex(bytes);
    }

    //region what a test does to the hub

    /** A zigbee USB dongle is plugged in: its specs are kept by MAC and the device app is told. */
    public void plugZigbeeDongle(String dongleMac) {
        accessories.put(dongleMac, new IoTDeviceSpecs(dongleMac, ZIGBEE_DONGLE_MODEL, "Zigbee USB hub", new int[0],
                0x010000, 200, VENDOR, 10, 2));
        IoTRadioNwkProxyUsb proxy = new IoTRadioNwkProxyUsb();
        proxy.setRadioNwkType(NWK_ZIGBEE);
        IoTAccessoryUsbDevice usbDevice = new IoTAccessoryUsbDevice();
        usbDevice.setMac(dongleMac);
        usbDevice.setProductId(ZIGBEE_DONGLE_MODEL);
        usbDevice.setUsbInfo(new IoTUsbInfo(1, 0x0001, VENDOR, "Zigbee USB hub"));
        usbDevice.setRadioNwkProxyUsbs(new IoTRadioNwkProxyUsb[]{proxy});
        deviceApp.onNewAccessoryUsbDevice(usbDevice);
    }

    /** A sharing code (and its location) reaches the hub, e.g. from a phone; returns the device app's status. */
    public boolean requestAuthen(String sharingCode, String locationId) throws Exception {
        CompletableFuture<Boolean> status = new CompletableFuture<>();
        deviceApp.requestAuthenBySharingCode(sharingCode, locationId, status::complete);
        return status.get();
    }

    /** Completes with the hub's device uuid when the SDK starts the module as a device of a home. */
    public CompletableFuture<String> started() {
        return started;
    }

    public ExtDevice extDevice(String extMac) {
        return extDevices.get(extMac);
    }

    public Map<String, int[]> devices() {
        return devices;
    }

    public Map<String, Integer> smartCmds() {
        return smartCmds;
    }

    public Map<String, Integer> smartTriggers() {
        return smartTriggers;
    }

    public Map<String, Integer> schedules() {
        return schedules;
    }

    //endregion

    //region IoTServiceDevice

    @Override
    public void setDeviceApp(IoTServiceDeviceApp deviceApp) {
        this.deviceApp = deviceApp;
        deviceApp.setDevIoTSyncDataHandler(this);
    }

    /** Started with no home: the radios come up. */
    @Override
    public void startService() {
        reportRadioStatus();
    }

    @Override
    public void startService(String devUuid, String locationId, String groupId, int eid, String rootUrl,
                             String partnerId, String mqttEndpoint, String meshUuid, String[] netKeys,
                             String[] appKeys, SuccessStatus successStatus) {
        ILogR.D(TAG, "startService", devUuid, locationId, eid, meshUuid);
        this.devUuid = devUuid;
        this.localEid = eid;
        successStatus.onStatus(true);
        reportRadioStatus();
        deviceApp.onDevIoTStarted(devUuid, eid);
        started.complete(devUuid);
    }

    /** The hub leaves its home: it forgets its device id and what was synced. */
    @Override
    public void signOut() {
        devUuid = null;
        localEid = 0;
        extDevices.clear();
        devices.clear();
        smartCmds.clear();
        smartTriggers.clear();
        schedules.clear();
    }

    @Override
    public void checkDeviceStatus() {
        reportRadioStatus();
    }

    private void reportRadioStatus() {
        if (deviceApp != null) {
            deviceApp.onRadioNwkStatus(true, NWK_MESH, STATUS_READY);
            deviceApp.onRadioNwkStatus(true, NWK_ZIGBEE, STATUS_READY);
        }
    }

    @Override
    public String getLocalDevMac() {
        return mac;
    }

    /** The hub's device uuid in its home, null until the SDK starts it as a device. */
    @Override
    public String getLocalDevUuid() {
        return devUuid;
    }

    /** The hub itself and the external devices added for it. */
    @Override
    public boolean hasEidDevice(int eid) {
        if (eid != 0 && eid == localEid) {
            return true;
        }
        for (ExtDevice extDevice : extDevices.values()) {
            if (extDevice.eid() == eid) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IoTDeviceSpecs getDeviceSpecInfo() {
        return new IoTDeviceSpecs(mac, HUB_MODEL, "Hub", new int[0], 0x010000, 20, VENDOR, 10, 1);
    }

    @Override
    public IoTDeviceSpecs getExtDeviceSpecInfo(String extMac) {
        return accessories.get(extMac);
    }

    @Override
    public String getDeviceMacExt(int interfaceType) {
        return interfaceType == NWK_ZIGBEE ? zigbeeMac : null;
    }

    @Override
    public void onExtDeviceAdded(String extMac, String uuid, int eid, boolean added) {
        ILogR.D(TAG, "onExtDeviceAdded", extMac, uuid, eid, added);
        if (added) {
            extDevices.put(extMac, new ExtDevice(extMac, uuid, eid));
        } else {
            extDevices.remove(extMac);
        }
    }

    @Override
    public void controlDevice(int rootEid, int eid, int[] elms, int[] attrValues) {
        ILogR.D(TAG, "controlDevice", rootEid, eid);
    }

    @Override
    public void controlGroup(int groupEid, int[] attrValues, int targetDevType) {
        ILogR.D(TAG, "controlGroup", groupEid);
    }

    @Override
    public void controlLocation(int[] attrValues, int targetDevType) {
        ILogR.D(TAG, "controlLocation");
    }

    @Override
    public void activeSmart(int smid, String sourceId, SuccessStatus successStatus) {
        ILogR.D(TAG, "activeSmart", smid);
    }

    @Override
    public void unloadSmartSchedule(String scheduleUuid, int smid) {
        schedules.remove(scheduleUuid.replace("-", ""));
    }

    //endregion

    //region IDevIoTSyncDataHandler

    @Override
    public void syncDataStart(int localEid) {
        ILogR.D(TAG, "syncDataStart", localEid);
    }

    @Override
    public void syncDataFinish(int localEid) {
        ILogR.D(TAG, "syncDataFinish", localEid);
    }

    @Override
    public void syncDeviceData(String devUuid, String devMac, int[] devInfo, int[] elementIds,
                               HashMap<Integer, Integer> elmTypes, HashMap<Integer, int[]> elmAttrs,
                               HashMap<Integer, HashSet<Integer>> grpElms, byte[] devKey, boolean event) {
        devices.put(devUuid, devInfo);
    }

    @Override
    public void syncDeviceDataRemoved(int hubEid, int eid, String devKeyHex) {
        devices.values().removeIf(devInfo -> devInfo[1] == eid);
    }

    @Override
    public void syncSmartCmdData(String smartCmdUuid, int rootEid, int eid, int smid, ArrayList<int[]> elmCmds,
                                 int cfm, int... zone) {
        smartCmds.put(smartCmdUuid != null ? smartCmdUuid : "schedule:" + smid + ":" + eid, smid);
    }

    @Override
    public void syncSmartCmdDataRemoved(String smartCmdUuid) {
        smartCmds.remove(smartCmdUuid);
    }

    @Override
    public void syncSmartTriggerData(String uuid, int rootEid, int eid, int smid, int reserved, int smartType,
                                     int smartSubType, int[] typeElmCondition, int[] value, int[] elmConditionExt,
                                     int[] valueExt, int[] triggerKey, int[] triggerMix, int[] timeCfg,
                                     int[] timeJob, int[] zone) {
        smartTriggers.put(uuid, smid);
    }

    @Override
    public void syncSmartTriggerDataRemoved(String uuid) {
        smartTriggers.remove(uuid);
    }

    @Override
    public void syncSmartScheduleDataUpdated(String scheduleIdNoDash, int smid, int[] timeWeekDays) {
        schedules.put(scheduleIdNoDash, smid);
    }

    @Override
    public void syncSmartDataRemoved(int smid) {
        smartCmds.values().removeIf(value -> value == smid);
        smartTriggers.values().removeIf(value -> value == smid);
        schedules.values().removeIf(value -> value == smid);
    }

    //endregion
}
