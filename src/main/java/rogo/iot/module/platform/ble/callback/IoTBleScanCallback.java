package rogo.iot.module.platform.ble.callback;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IoTBleScanCallback {

    /**
     * Called for every advertisement received, repeats included.
     *
     * @param scanRecord the raw advertisement (AD structures)
     */
    void onBleDeviceFound(String mac, String name, int rssi, byte[] scanRecord);

    /**
     * The same advertisement, parsed.
     */
    void onBleDeviceFound(String mac, String name, int rssi, List<UUID> serviceUuids,
                          Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData);

    void onScanStop();

    void onError(int errorCode, String message);
}
