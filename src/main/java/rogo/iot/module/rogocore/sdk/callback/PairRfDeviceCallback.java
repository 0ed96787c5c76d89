/*
 * Reports an RF pairing attempt: the paired device, or that none paired.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

public interface PairRfDeviceCallback {
    void onPairedDevice(IoTPairedRfDevice pairedRfDevice);

    void onNoDevicePaired();
}
