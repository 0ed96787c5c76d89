package rogo.iot.standin.ble;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a BLE device in range of this machine's radio ({@link BleRadioStandIn#advertise}):
 * its MAC, name, RSSI and raw advertisement (AD structures: length, type, data), and, as the
 * subclass answers, its GATT server (peripheral side: a central connects, enables notifications,
 * writes) or its GATT client to this machine's server (central side: the device connects to the
 * phone). Every hook runs on the radio's thread.
 */
public class SimBleDevice {
    /** AD types. */
    public static final int AD_FLAGS = 0x01;
    public static final int AD_UUID16_COMPLETE = 0x03;
    public static final int AD_SERVICE_DATA_16 = 0x16;
    public static final int AD_MANUFACTURER_DATA = 0xFF;

    /** A central's connection to this device: what the device sends it. */
    public interface Link {
        /** A notification of the characteristic, delivered if the central enabled them. */
        void notify(UUID characteristic, byte[] value);

        /** The ATT MTU the central and the device agreed on (23 until it asks for more). */
        int mtu();

        /** The device drops the connection. */
        void disconnect();
    }

    public final String mac;
    public final String name;
    public volatile int rssi;
    /** The largest ATT MTU the device takes. */
    public volatile int maxMtu = 247;
    private volatile byte[] scanRecord;
    private final List<Link> links = new CopyOnWriteArrayList<>();

    /** scanRecord null: in range but not advertising (a central can still connect by MAC). */
    public SimBleDevice(String mac, String name, int rssi, byte[] scanRecord) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public byte[] scanRecord() {
        return scanRecord;
    }

    /** What the device advertises from now on. */
    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    /** One AD structure: length, type, data. */
    public static byte[] ad(int type, byte... data) {
        byte[] structure = new byte[data.length + 2];
        structure[0] = (byte) (data.length + 1);
        structure[1] = (byte) type;
        System.arraycopy(data, 0, structure, 2, data.length);
        return structure;
    }

    /** An advertisement of these AD structures. */
    public static byte[] advertisement(byte[]... structures) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] structure : structures) {
            out.writeBytes(structure);
        }
        return out.toByteArray();
    }

    /** A 16-bit UUID (base-UUID form) as its two AD bytes, little-endian. */
    public static byte[] uuid16(UUID uuid) {
        int value = (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    //region peripheral side: the device's GATT server

    /** True if the device's GATT server has that characteristic. */
    public boolean hasCharacteristic(UUID service, UUID characteristic) {
        return false;
    }

    protected void onConnected(Link link) {
    }

    /** The central wrote the characteristic's CCCD. */
    protected void onNotifyEnabled(Link link, UUID characteristic, boolean enabled) {
    }

    protected void onWrite(Link link, UUID characteristic, byte[] value) {
    }

    protected void onDisconnected(Link link) {
    }

    //endregion

    //region central side: the device's GATT client to this machine's server

    /** This machine's GATT server advertises these services while the device is in range. */
    protected void onServerAdvertising(UUID[] services) {
    }

    /** A notification from this machine's GATT server. */
    protected void onServerNotification(UUID characteristic, byte[] value) {
    }

    protected final void serverConnect() {
        BleRadioStandIn.run(() -> server().connect(this));
    }

    protected final void serverEnableNotify(UUID characteristic) {
        BleRadioStandIn.run(() -> server().enableNotify(this, characteristic));
    }

    protected final void serverWrite(UUID characteristic, byte[] value) {
        byte[] copy = value.clone();
        BleRadioStandIn.run(() -> server().write(this, characteristic, copy));
    }

    protected final void serverDisconnect() {
        BleRadioStandIn.run(() -> server().disconnect(this));
    }

    //endregion

    void linked(Link link) {
        links.add(link);
    }

    void unlinked(Link link) {
        links.remove(link);
    }

    /** Out of range: every connection drops. */
    void dropLinks() {
        links.forEach(Link::disconnect);
        server().disconnect(this);
    }

    private static BleGattServerStandIn server() {
        return (BleGattServerStandIn) BleRadioStandIn.serverHandler();
    }
}
