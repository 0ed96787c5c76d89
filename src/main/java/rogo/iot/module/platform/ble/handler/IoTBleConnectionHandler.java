package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * A GATT client connection; may connect again after close().
 */
public interface IoTBleConnectionHandler {

    void connect(IoTBleDevice device, IoTBleConnectionCallback callback);

    void requestMtu(int mtu);

    /**
     * Reports state 11 when the services are discovered.
     */
    void discoveryService();

    IoTBleGattCharacteristic getBleCharacteristics(UUID service, UUID characteristic);

    /**
     * Writes the descriptor (CCCD) and reports it through onDescriptorWritten.
     */
    void enableDescriptor(UUID service, UUID characteristic, UUID descriptor, boolean enable);

    void enableCharacteristicNotify(UUID service, UUID characteristic, boolean enable);

    void write(IoTBleGattCharacteristic characteristic, byte[] data);

    void close();
}
