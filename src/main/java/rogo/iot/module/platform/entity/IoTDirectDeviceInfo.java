/*
 * Record of one device found for direct setup. The mac is fixed at construction and has no setter,
 * while the other fields can be filled in later. The four constructors cover what each discovery
 * path knows up front. Ip and port have no constructor argument and are set only through their
 * setters.
 */
package rogo.iot.module.platform.entity;

/**
 * A device found waiting for direct setup, with the way to reach it: BLE (active or passive),
 * LAN (ip and port from mDNS) or mesh.
 */
public class IoTDirectDeviceInfo {

    public enum TypeConnect {
        WILEDIRECTBLE_ACTIVE,
        WILEDIRECTBLE_PASSIVE,
        WILEDIRECTLAN,
        MESH
    }

    private String mac;
    private String productId;
    /**
     * Stays 0 unless the five-argument constructor or setRssi sets it.
     */
    private int rssi;
    private byte[] scanRecord;
    private String ip;
    /**
     * Stays 0 until setPort runs, so 0 means no port is known yet.
     */
    private int port;
    /**
     * Null when the mac-only constructor was used, until setTypeConnect runs.
     */
    private TypeConnect typeConnect;

    /**
     * Leaves productId, ip and typeConnect null and rssi and port 0 until their setters run.
     */
    public IoTDirectDeviceInfo(String mac) {
        this.mac = mac;
    }

    public IoTDirectDeviceInfo(String mac, TypeConnect typeConnect) {
        this.mac = mac;
        this.typeConnect = typeConnect;
    }

    public IoTDirectDeviceInfo(String mac, String productId, TypeConnect typeConnect) {
        this.mac = mac;
        this.productId = productId;
        this.typeConnect = typeConnect;
    }

    public IoTDirectDeviceInfo(String mac, String productId, int rssi, byte[] scanRecord, TypeConnect typeConnect) {
        this.mac = mac;
        this.productId = productId;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.typeConnect = typeConnect;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public TypeConnect getTypeConnect() {
        return typeConnect;
    }

    public void setTypeConnect(TypeConnect typeConnect) {
        this.typeConnect = typeConnect;
    }
}
