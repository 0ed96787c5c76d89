package rogo.iot.module.rogocore.basesdk.define;

/**
 * Product model ids the SDK refers to by name; name() is the model id string.
 */
public enum IoTProductId {
    /** IR sub-device: air conditioner (device type 16). */
    RGIR00100001,
    /** IR sub-device, device type 17. */
    RGIR00110001,
    /** IR sub-device, device type 18. */
    RGIR00120001,
    /** IP camera. */
    RGCMIP000D0001,
    /** Third-party cloud camera. */
    FPTCM3RD0D0101,
    /** BLE mesh product matched while discovering mesh devices. */
    RGBMSD25010001,
    /** Zigbee products whose sub type is given by the caller. */
    DQMTZB01000101,
    DQMTZB01000102,
    /** Zigbee USB hub. */
    DQASUB01000101
}
