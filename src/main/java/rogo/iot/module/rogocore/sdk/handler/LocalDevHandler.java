/*
 * Declares access to the host device: its id, a status check, adding an external zigbee device by
 * MAC address, BLE direct config, and a stored authentication callback. The register and get calls
 * form a set and get pair.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * The host device this SDK runs on.
 */
public interface LocalDevHandler {
    String getDeviceId();
    void checkHostStatus();
    void requestAddZbExternalDevice(String macAddr, RequestCallback<IoTDevice> requestCallback);
    void requestBleDirectConfig();
    void registerAuthenticateCallback(AuthRequestCallback authRequestCallback);
    AuthRequestCallback getAuthenticateCallback();
}
