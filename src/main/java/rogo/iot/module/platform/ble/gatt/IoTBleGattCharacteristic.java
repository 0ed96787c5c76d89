package rogo.iot.module.platform.ble.gatt;

/**
 * Handle of a GATT characteristic, from IoTBleConnectionHandler.getBleCharacteristics and given
 * back to its write.
 */
public interface IoTBleGattCharacteristic {
}
