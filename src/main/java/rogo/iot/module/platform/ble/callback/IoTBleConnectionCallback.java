package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleConnectionCallback {

    /**
     * @param status 2 connected, 4 disconnected, 11 services discovered, 20/21 connection error
     */
    void onConnectionStateChange(int status);

    /**
     * Result of IoTBleConnectionHandler.requestMtu.
     */
    void onMtuSize(int mtu);

    /**
     * @param value the value written ({0x01, 0x00} enables notifications)
     */
    void onDescriptorWritten(UUID descriptorUuid, byte[] value);

    void onDataReceived(UUID characteristicUuid, int status, byte[] data);

    void onDataSent(UUID characteristicUuid, int status, byte[] data);

    void onCharacteristicChanged(UUID characteristicUuid, int status);
}
