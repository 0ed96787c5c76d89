package rogo.iot.standin.ble;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;

/**
 * Stand-in for this machine's GATT server on its BLE radio (IoTPlatform.getBleServerHandler): the
 * services added through the builder, advertising that the simulated devices in range hear, and
 * the devices that connect to it as centrals (SimBleDevice.serverConnect, serverEnableNotify,
 * serverWrite), reported to every callback added.
 */
final class BleGattServerStandIn implements IoTBleServerHandler {
    /** Service to its characteristics. */
    private final Map<UUID, Set<UUID>> services = new ConcurrentHashMap<>();
    private final List<IoTBleServerCallback> callbacks = new CopyOnWriteArrayList<>();
    /** Connected centrals by MAC, with the characteristics they take notifications of. */
    private final Map<String, Set<UUID>> centrals = new ConcurrentHashMap<>();
    private final Map<String, SimBleDevice> devices = new ConcurrentHashMap<>();
    private volatile UUID[] advertising;

    @Override
    public ServiceBuilder createServiceBuilder(UUID serviceUuid, boolean primary) {
        // The primary flag is ignored in this stub; Android's GATT server keeps primary and
        // secondary services apart.
        Set<UUID> characteristics = services.computeIfAbsent(serviceUuid, k -> new CopyOnWriteArraySet<>());
        return new ServiceBuilder() {
            @Override
            public ServiceBuilder addCharacteristic(UUID characteristic, int properties, int permissions) {
                characteristics.add(characteristic);
                return this;
            }

            @Override
            public ServiceBuilder addDescriptor(UUID descriptor, int permissions) {
                // The descriptor is dropped in this stub; Android's GATT server adds it to the
                // characteristic.
                return this;
            }
        };
    }

    @Override
    public void addCallback(IoTBleServerCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(IoTBleServerCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void startAdvertise(UUID[] serviceUuids) {
        advertising = serviceUuids.clone();
        // the devices in range hear it at its first advertising interval
        BleRadioStandIn.AIR.schedule(() -> BleRadioStandIn.run(() -> BleRadioStandIn.devicesInRange().forEach(this::seenBy)),
                BleRadioStandIn.ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stopAdvertise() {
        advertising = null;
    }

    @Override
    public void notifyToCharacteristic(String mac, UUID characteristic, byte[] data) {
        byte[] copy = data.clone();
        BleRadioStandIn.run(() -> {
            Set<UUID> notifying = centrals.get(mac);
            if (notifying != null && notifying.contains(characteristic)) {
                devices.get(mac).onServerNotification(characteristic, copy);
            }
            // Every callback hears onNotificationSent here even when nothing was sent because the
            // MAC is not connected or not subscribed; Android reports it only for a notification
            // it sent.
            callbacks.forEach(IoTBleServerCallback::onNotificationSent);
        });
    }

    /** A device in range hears the advertising, if any. */
    void seenBy(SimBleDevice device) {
        UUID[] uuids = advertising;
        if (uuids != null) {
            device.onServerAdvertising(uuids.clone());
        }
    }

    void connect(SimBleDevice device) {
        if (devices.putIfAbsent(device.mac, device) == null) {
            centrals.put(device.mac, new CopyOnWriteArraySet<>());
            callbacks.forEach(cb -> cb.onConnecting(device.mac));
            callbacks.forEach(cb -> cb.onConnected(device.mac));
        }
    }

    void enableNotify(SimBleDevice device, UUID characteristic) {
        Set<UUID> notifying = centrals.get(device.mac);
        if (notifying != null && hasCharacteristic(characteristic)) {
            notifying.add(characteristic);
            callbacks.forEach(cb -> cb.onNotificationEnableStatus(device.mac, characteristic, true));
        }
    }

    /** Each callback answers the write; the device is not told the answer. */
    void write(SimBleDevice device, UUID characteristic, byte[] value) {
        if (centrals.containsKey(device.mac) && hasCharacteristic(characteristic)) {
            callbacks.forEach(cb -> cb.onWriteRequestStatus(characteristic, 0, value.clone()));
        }
    }

    void disconnect(SimBleDevice device) {
        if (devices.remove(device.mac, device)) {
            centrals.remove(device.mac);
            callbacks.forEach(cb -> cb.onDisconnecting(device.mac));
            callbacks.forEach(cb -> cb.onDisconnected(device.mac));
        }
    }

    private boolean hasCharacteristic(UUID characteristic) {
        for (Set<UUID> characteristics : services.values()) {
            if (characteristics.contains(characteristic)) {
                return true;
            }
        }
        return false;
    }
}
