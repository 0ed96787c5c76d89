package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;

/**
 * The GATT server of this machine.
 */
public interface IoTBleServerHandler {

    /**
     * Adds a service; its characteristics and descriptors are added through the returned builder.
     */
    ServiceBuilder createServiceBuilder(UUID serviceUuid, boolean primary);

    void addCallback(IoTBleServerCallback callback);

    void removeCallback(IoTBleServerCallback callback);

    void startAdvertise(UUID[] serviceUuids);

    void stopAdvertise();

    /**
     * Reports through onNotificationSent.
     */
    void notifyToCharacteristic(String mac, UUID characteristic, byte[] data);

    interface ServiceBuilder {

        /**
         * @param properties  GATT properties (e.g. 8 write, 18 read|notify)
         * @param permissions GATT permissions (e.g. 1 read, 16 write)
         */
        ServiceBuilder addCharacteristic(UUID characteristic, int properties, int permissions);

        /**
         * Adds a descriptor to the last characteristic added.
         */
        ServiceBuilder addDescriptor(UUID descriptor, int permissions);
    }
}
