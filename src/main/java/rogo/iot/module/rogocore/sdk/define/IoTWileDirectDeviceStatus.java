package rogo.iot.module.rogocore.sdk.define;

/**
 * How a Wile direct device can be reached: not at all, over the LAN, over BLE, or both.
 */
public enum IoTWileDirectDeviceStatus {
    NONE,
    LAN,
    BLE,
    MIX
}
