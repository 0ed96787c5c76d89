package rogo.iot.module.platform;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.dao.DaoConverterFactory;
import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.dao.SQLiteDao;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.standin.ble.BleRadioStandIn;

/**
 * The platform on the JVM: factories of the platform services and the data folder they keep
 * their files in. "fac*" gives a new instance per call, "get*" a shared one (null when this
 * machine has no such feature). This machine's BLE radio is a stand-in (rogo.iot.standin.ble).
 */
public final class IoTPlatform {
    private static final String TAG = "IoTPlatform";
    /**
     * System property naming the data folder.
     */
    private static final String PROP_DATA_DIR = "rogo.iot.data.dir";
    private static final int MAX_LOG_TRACKING = 200;
    /**
     * Preference stores whose name ends so belong to the app, not to the session: resetAppData
     * keeps them.
     */
    public static final String APP_STORE_SUFFIX = ".app";

    private static IoTMqttHandler serviceMqttHandler;
    private static final List<String> logTrackings = new ArrayList<>();

    private IoTPlatform() {
    }

    /**
     * The folder of the DB and preferences: system property rogo.iot.data.dir, default
     * ${user.home}/.rogo-iot; created on demand.
     */
    public static File getDataDir() {
        String path = System.getProperty(PROP_DATA_DIR);
        File dir = path != null ? new File(path) : new File(System.getProperty("user.home"), ".rogo-iot");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            ILogR.E(TAG, "cannot create data dir", dir);
        }
        return dir;
    }

    public static IoTRunnableHandler facRunnableHandler() {
        return new IoTRunnableHandler();
    }

    public static IoTContext facContext() {
        return new IoTContext();
    }

    public static IoTPreferenceUtil facPreferenceUtil(String name) {
        return new IoTPreferenceUtil(new File(getDataDir(), name + ".properties"));
    }

    public static IDao facDao(String name, int version, Class<?>[] entities, DaoConverterFactory factory,
                              HashMap<String, Integer> tableVersions) {
        return new SQLiteDao(new File(getDataDir(), name + ".db"), version, entities, factory, tableVersions);
    }

    public static IoTMDnsDiscoveryHandler facMDnsDiscoveryHandler() {
        return new IoTMDnsDiscoveryHandler();
    }

    public static synchronized IoTMqttHandler getServiceMqttHandler() {
        if (serviceMqttHandler == null) {
            serviceMqttHandler = new IoTMqttHandler();
        }
        return serviceMqttHandler;
    }

    /**
     * This machine has no BLE radio: the radio is the stand-in BleRadioStandIn, with the simulated
     * devices put in range there.
     */
    public static IoTBleScanHandler facBleScanHandler() {
        return BleRadioStandIn.scanHandler();
    }

    /**
     * A GATT client on the stand-in radio (BleRadioStandIn).
     */
    public static IoTBleConnectionHandler facBleConnectionHandler() {
        return BleRadioStandIn.connectionHandler();
    }

    /**
     * The GATT server of this machine on the stand-in radio (BleRadioStandIn).
     */
    public static IoTBleServerHandler getBleServerHandler() {
        return BleRadioStandIn.serverHandler();
    }

    /**
     * The JVM has no OS service to bind: the app service runs in this process, so it is started
     * at once.
     */
    public static void startServiceApp(IoTServiceAppCallback callback) {
        ILogR.D(TAG, "startServiceApp");
        callback.onServiceStarted();
    }

    /**
     * Deletes everything in the data folder but the DB files and the app's stores: the DAO keeps
     * the DB files open for the process's life (a deleted file would leave it read-only), and
     * sign-out empties its tables.
     */
    public static void resetAppData() {
        File[] files = getDataDir().listFiles((dir, name) -> !name.contains(".db")
                && !name.endsWith(APP_STORE_SUFFIX + ".properties"));
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        ILogR.D(TAG, "resetAppData");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            ILogR.E(TAG, "cannot delete", file);
        }
    }

    /**
     * Adds an event to the in-memory trail (the last MAX_LOG_TRACKING events are kept).
     */
    public static void logTracking(String event) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + event;
        synchronized (logTrackings) {
            if (logTrackings.size() >= MAX_LOG_TRACKING) {
                logTrackings.remove(0);
            }
            logTrackings.add(line);
        }
    }

    public static void printLogTracking() {
        synchronized (logTrackings) {
            for (String line : logTrackings) {
                ILogR.D(TAG, "tracking", line);
            }
        }
    }

    public interface IoTServiceAppCallback {
        void onServiceStarted();

        void onServiceDisconnected();

        void onServiceDestroyed();
    }
}
