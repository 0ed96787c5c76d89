package rogo.iot.standin.ble;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * Stand-in for a GATT client connection of this machine's BLE radio (IoTPlatform
 * .facBleConnectionHandler) to a simulated device in range. States as the callers read them:
 * 2 connected, 4 disconnected by the device, 11 services discovered, 20 connection error (no such
 * device in range). Writes and notifications longer than the ATT MTU allows (MTU - 3) are not
 * carried, as on a radio.
 */
final class BleGattClientStandIn implements IoTBleConnectionHandler {
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTED = 4;
    private static final int STATE_SERVICES_DISCOVERED = 11;
    private static final int STATE_CONNECTION_ERROR = 20;
    private static final int DEFAULT_MTU = 23;
    private static final byte[] CCCD_ENABLE = {0x01, 0x00};
    private static final byte[] CCCD_DISABLE = {0x00, 0x00};
    private static final String TAG = "BleGattClientStandIn";

    private volatile IoTBleConnectionCallback callback;
    private volatile SimBleDevice device;
    private volatile Connection connection;

    /** The handle of a characteristic of the connected device. */
    private static final class Characteristic implements IoTBleGattCharacteristic {
        final UUID uuid;

        Characteristic(UUID uuid) {
            this.uuid = uuid;
        }
    }

    /** One connection, until close() or the device drops it. */
    private final class Connection implements SimBleDevice.Link {
        volatile int mtu = DEFAULT_MTU;
        /** Notifications the device sends (CCCD written) and this side takes (enabled locally). */
        final Set<UUID> cccd = new CopyOnWriteArraySet<>();
        final Set<UUID> local = new CopyOnWriteArraySet<>();

        @Override
        public void notify(UUID characteristic, byte[] value) {
            byte[] copy = value.clone();
            BleRadioStandIn.run(() -> {
                if (connection != this || !cccd.contains(characteristic) || !local.contains(characteristic)) {
                    return;
                }
                if (copy.length > mtu - 3) {
                    ILogR.E(TAG, "notification longer than the MTU allows, not carried", copy.length, mtu);
                    return;
                }
                callback.onDataReceived(characteristic, 0, copy);
            });
        }

        @Override
        public int mtu() {
            return mtu;
        }

        @Override
        public void disconnect() {
            BleRadioStandIn.run(() -> {
                if (connection == this) {
                    end();
                    callback.onConnectionStateChange(STATE_DISCONNECTED);
                }
            });
        }
    }

    @Override
    public void connect(IoTBleDevice bleDevice, IoTBleConnectionCallback callback) {
        this.callback = callback;
        BleRadioStandIn.run(() -> {
            SimBleDevice target = BleRadioStandIn.inRange(bleDevice.getMac());
            if (target == null || connection != null) {
                callback.onConnectionStateChange(STATE_CONNECTION_ERROR);
                return;
            }
            device = target;
            connection = new Connection();
            target.linked(connection);
            target.onConnected(connection);
            callback.onConnectionStateChange(STATE_CONNECTED);
        });
    }

    @Override
    public void requestMtu(int mtu) {
        BleRadioStandIn.run(() -> {
            Connection c = connection;
            if (c != null) {
                c.mtu = Math.max(DEFAULT_MTU, Math.min(mtu, device.maxMtu));
                callback.onMtuSize(c.mtu);
            }
        });
    }

    @Override
    public void discoveryService() {
        // This stub reports services discovered whenever a connection exists and has no failure
        // case, unlike Android, whose discovery can end with a failure status.
        BleRadioStandIn.run(() -> {
            if (connection != null) {
                callback.onConnectionStateChange(STATE_SERVICES_DISCOVERED);
            }
        });
    }

    @Override
    public IoTBleGattCharacteristic getBleCharacteristics(UUID service, UUID characteristic) {
        SimBleDevice d = device;
        // This stub hands out a handle as soon as a connection exists, even before
        // discoveryService(); on Android a characteristic is only found after service discovery.
        return connection != null && d.hasCharacteristic(service, characteristic) ? new Characteristic(characteristic) : null;
    }

    @Override
    public void enableDescriptor(UUID service, UUID characteristic, UUID descriptor, boolean enable) {
        BleRadioStandIn.run(() -> {
            Connection c = connection;
            if (c == null || !device.hasCharacteristic(service, characteristic)) {
                return;
            }
            // Any descriptor UUID is treated here as the CCCD and answered with 01 00 or 00 00;
            // Android writes the descriptor that is named.
            if (enable) {
                c.cccd.add(characteristic);
            } else {
                c.cccd.remove(characteristic);
            }
            device.onNotifyEnabled(c, characteristic, enable);
            callback.onDescriptorWritten(descriptor, (enable ? CCCD_ENABLE : CCCD_DISABLE).clone());
        });
    }

    @Override
    public void enableCharacteristicNotify(UUID service, UUID characteristic, boolean enable) {
        Connection c = connection;
        if (c != null) {
            if (enable) {
                c.local.add(characteristic);
            } else {
                c.local.remove(characteristic);
            }
        }
    }

    @Override
    public void write(IoTBleGattCharacteristic characteristic, byte[] data) {
        if (!(characteristic instanceof Characteristic) || data == null) {
            return;
        }
        UUID uuid = ((Characteristic) characteristic).uuid;
        byte[] copy = data.clone();
        BleRadioStandIn.run(() -> {
            Connection c = connection;
            if (c == null) {
                return;
            }
            if (copy.length > c.mtu - 3) {
                ILogR.E(TAG, "write longer than the MTU allows, not carried", copy.length, c.mtu);
                callback.onDataSent(uuid, 1, copy);
                return;
            }
            device.onWrite(c, uuid, copy);
            callback.onDataSent(uuid, 0, copy);
        });
    }

    /** Ends the connection; no state callback follows, as after a GATT close. */
    @Override
    public void close() {
        BleRadioStandIn.run(() -> {
            if (connection != null) {
                end();
            }
        });
    }

    private void end() {
        Connection c = connection;
        connection = null;
        device.unlinked(c);
        device.onDisconnected(c);
    }
}
