/*
 * Receives each BLE mesh device seen during mesh device discovery.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;

public interface DiscoveryIoTBleCallback {
    void onMeshDeviceFound(IoTBleScanned bleScanned);
}
