package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

public interface PairZigbeeDeviceCallback {
    /**
     * Pairing status code reported by the gateway (1 to 3).
     */
    void onPairingStatus(int status);

    void onPairedDevice(IoTPairedZigbeeDevice pairedZigbeeDevice);

    void onNotDevicePaired();

    /**
     * A device whose model is not known was paired.
     */
    void onPairedUnknownDevice(String ieeeAddrHex, String name, String manufacturer);
}
