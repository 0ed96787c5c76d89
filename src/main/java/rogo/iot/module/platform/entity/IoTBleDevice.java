package rogo.iot.module.platform.entity;

/**
 * A BLE peripheral to connect to, by MAC address, with the RSSI it was seen at.
 */
public class IoTBleDevice {

    /**
     * Kind of node an advertisement comes from.
     */
    public enum IoTBleType {
        Ble,
        UnprovisionNode,
        ProvisionnedNode
    }

    private String mac;
    private int rssi;

    public IoTBleDevice(String mac, int rssi) {
        this.mac = mac;
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }
}
