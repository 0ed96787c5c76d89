/*
 * Declares per-device settings: check and run a firmware update, read network connectivity, scan
 * for Wi-Fi on an interface and join a network. getTestZigbeeChannel stands apart and takes no
 * device.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.CheckOtaFirmwareStatusCallback;

/**
 * Firmware update and network settings of a device.
 */
public interface SettingDeviceHandler {
    void checkOtaFirmwareStatus(String deviceId, CheckOtaFirmwareStatusCallback checkOtaFirmwareStatusCallback);
    /**
     * Reports through ProgressRequestCallback, so a caller can follow progress as well as the
     * result.
     */
    void requestOtaDevice(String deviceId, ProgressRequestCallback progressRequestCallback);
    void checkDeviceNetworkConnectivity(String deviceId, RequestCallback<Collection<IoTNetworkConnectivity>> requestCallback);
    /**
     * infNo picks the interface, and seconds bounds the scan.
     */
    void requestScanWifi(String deviceId, int infNo, int seconds, RequestCallback<Collection<IoTWifiInfo>> requestCallback);
    void requestConnectWifi(String deviceId, int infNo, String ssid, String pwd, SuccessRequestCallback successStatus);
    /**
     * Returns an int directly, with no device id.
     */
    int getTestZigbeeChannel();
}
