package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;

/**
 * Finds Wile direct devices waiting to be set up, over BLE and the LAN.
 */
public interface DiscoverySmartDeviceHandler {
    void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback);
    void stopDiscoveryBleWileDirectPassive();
    void discovery(DiscoverySmartDeviceCallback callback);
    void stopDiscovery();
}
