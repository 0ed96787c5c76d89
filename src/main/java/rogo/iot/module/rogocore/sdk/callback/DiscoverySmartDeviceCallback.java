/*
 * Receives each directly connected smart device found during discovery.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public interface DiscoverySmartDeviceCallback {
    void onSmartDeviceFound(IoTDirectDeviceInfo directDeviceInfo);
}
