package rogo.iot.standin.ble;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;

/**
 * Stand-in for this machine's BLE radio (IoTPlatform's BLE factories): the simulated devices in
 * range ({@link #advertise} / {@link #remove}), scanners that hear their advertisements, GATT
 * clients to them ({@link BleGattClientStandIn}) and this machine's GATT server
 * ({@link BleGattServerStandIn}). Everything on the air, callbacks and the devices' answers, runs in
 * order on one thread, as a radio stack delivers its events.
 */
public final class BleRadioStandIn {
    /** Every scanner hears every device in range once per interval. */
    static final long ADVERTISING_INTERVAL_MS = 100;
    private static final String TAG = "BleRadioStandIn";

    static final ScheduledExecutorService AIR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-radio-stand-in");
        t.setDaemon(true);
        return t;
    });
    private static final CopyOnWriteArrayList<SimBleDevice> IN_RANGE = new CopyOnWriteArrayList<>();
    private static final Set<Scanner> SCANNING = new CopyOnWriteArraySet<>();
    private static final BleGattServerStandIn SERVER = new BleGattServerStandIn();

    static {
        AIR.scheduleWithFixedDelay(BleRadioStandIn::advertisingRound, ADVERTISING_INTERVAL_MS, ADVERTISING_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    private BleRadioStandIn() {
    }

    /** Puts the device in range: scanners hear it, centrals can connect to it. */
    public static void advertise(SimBleDevice device) {
        if (IN_RANGE.addIfAbsent(device)) {
            run(() -> SERVER.seenBy(device));
        }
    }

    /** Takes the device out of range: its links drop. */
    public static void remove(SimBleDevice device) {
        if (IN_RANGE.remove(device)) {
            run(() -> device.dropLinks());
        }
    }

    /** The device in range with that MAC, or null. */
    public static SimBleDevice inRange(String mac) {
        for (SimBleDevice device : IN_RANGE) {
            if (device.mac.equalsIgnoreCase(mac)) {
                return device;
            }
        }
        return null;
    }

    static List<SimBleDevice> devicesInRange() {
        return IN_RANGE;
    }

    public static IoTBleScanHandler scanHandler() {
        return new Scanner();
    }

    public static IoTBleConnectionHandler connectionHandler() {
        return new BleGattClientStandIn();
    }

    public static IoTBleServerHandler serverHandler() {
        return SERVER;
    }

    /** Runs on the radio's thread, after what is already on the air. */
    static void run(Runnable task) {
        AIR.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                ILogR.E(TAG, "radio event", e);
            }
        });
    }

    private static void advertisingRound() {
        for (Scanner scanner : SCANNING) {
            for (SimBleDevice device : IN_RANGE) {
                byte[] scanRecord = device.scanRecord();
                if (scanRecord == null) {
                    continue;
                }
                for (IoTBleScanCallback callback : scanner.callbacks) {
                    if (!SCANNING.contains(scanner)) {
                        break;
                    }
                    try {
                        callback.onBleDeviceFound(device.mac, device.name, device.rssi, scanRecord.clone());
                    } catch (RuntimeException e) {
                        ILogR.E(TAG, "scan callback", e);
                    }
                }
            }
        }
    }

    /** A scanner: hears the devices in range from scan() to stop(). */
    private static final class Scanner implements IoTBleScanHandler {
        private final CopyOnWriteArrayList<IoTBleScanCallback> callbacks = new CopyOnWriteArrayList<>();

        @Override
        public void addCallback(IoTBleScanCallback callback) {
            callbacks.addIfAbsent(callback);
        }

        @Override
        public void scan() {
            SCANNING.add(this);
        }

        @Override
        public void stop() {
            if (SCANNING.remove(this)) {
                run(() -> callbacks.forEach(IoTBleScanCallback::onScanStop));
            }
        }
    }
}
