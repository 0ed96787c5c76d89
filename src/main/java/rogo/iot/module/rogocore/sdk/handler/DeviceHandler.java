/*
 * Declares lookups that return devices directly, such as by id, group, control support, automation
 * support, sub-devices or links. Changes such as label, group, deletion, OTA and links answer
 * through callbacks. startWileDirectDevice and stopWileDirectDevice form a start and stop pair.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Devices of the user: reads from the local store, changes through the cloud.
 */
public interface DeviceHandler {
    /**
     * Besides the device label, it takes ellabel, a map from Integer keys to strings.
     */
    void updateDeviceLabel(String devId, String label, HashMap<Integer, String> ellabel, RequestCallback<IoTDevice> requestCallback);
    IoTDevice get(String id);
    Collection<IoTDevice> getAll();
    Collection<IoTDevice> getUserDevices();
    Collection<IoTDevice> getByGroup(String groupId);
    Collection<IoTDevice> getByControlable();
    Collection<IoTDevice> getBySupportAutomation();
    void delete(String id, RequestCallback<Boolean> successCallback);
    /**
     * Unlike delete, which answers with a Boolean, forceDelete answers with an IoTDevice.
     */
    void forceDelete(String devId, RequestCallback<IoTDevice> requestCallback);
    void checkNewFirmVersion(String devId, RequestCallback<Boolean> requestCallback);
    void requestOta(String devId, RequestCallback<Boolean> requestCallback);
    /**
     * Removes one element, chosen by eid, and answers with the updated IoTDevice.
     */
    void deleteElementDevice(String devId, int eid, RequestCallback<IoTDevice> requestCallback);
    void setDeviceGroup(String devId, String grpId, RequestCallback<IoTDevice> requestCallback);
    Collection<IoTDevice> getSubDevices(String uuid);
    Collection<IoTDevice> getLinkedDevice(String uuid);
    /**
     * Replaces or sets the links of uuid with the given array, and reports only success or
     * failure.
     */
    void setLinkedDevices(String uuid, String[] uuids, SuccessStatus successStatus);
    void startWileDirectDevice(String devId, WileDirectDeviceCallback wileDirectDeviceCallback);
    /**
     * Takes no device id, so it stops whatever startWileDirectDevice began.
     */
    void stopWileDirectDevice();
}
