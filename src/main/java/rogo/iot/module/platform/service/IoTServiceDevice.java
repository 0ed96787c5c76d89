package rogo.iot.module.platform.service;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.standin.hubmodule.HubModuleStandIn;

/**
 * The host-device module ("DevIoT"), present only when the app runs on a hub.
 */
public interface IoTServiceDevice {

    /**
     * System property: "true" when the program is started as a hub; the host module is then the
     * stand-in of the hub's hardware module.
     */
    String HUB_SETTING = "rogo.iot.hub";

    /**
     * @return the host module, or null when this machine is not a host device (the JVM platform
     * has none of its own)
     */
    static IoTServiceDevice getDevIoT() {
        return Boolean.getBoolean(HUB_SETTING) ? HubModuleStandIn.instance() : null;
    }

    void setDeviceApp(IoTServiceDeviceApp deviceApp);

    void startService();

    void startService(String devUuid, String locationId, String groupId, int eid, String rootUrl,
                      String partnerId, String mqttEndpoint, String meshUuid, String[] netKeys,
                      String[] appKeys, SuccessStatus successStatus);

    void signOut();

    void checkDeviceStatus();

    String getLocalDevMac();

    String getLocalDevUuid();

    boolean hasEidDevice(int eid);

    IoTDeviceSpecs getDeviceSpecInfo();

    /**
     * @return null when no external device has this MAC
     */
    IoTDeviceSpecs getExtDeviceSpecInfo(String mac);

    /**
     * @param interfaceType 3 = Zigbee
     * @return null when the host has no such interface
     */
    String getDeviceMacExt(int interfaceType);

    void onExtDeviceAdded(String mac, String uuid, int eid, boolean added);

    void controlDevice(int rootEid, int eid, int[] elms, int[] attrValues);

    void controlGroup(int groupEid, int[] attrValues, int targetDevType);

    void controlLocation(int[] attrValues, int targetDevType);

    /**
     * @param sourceId      what activated it, null for the app
     * @param successStatus may be null
     */
    void activeSmart(int smid, String sourceId, SuccessStatus successStatus);

    void unloadSmartSchedule(String scheduleUuid, int smid);
}
