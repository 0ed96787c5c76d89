package rogo.iot.module.platform.entity;

/**
 * A zigbee device paired on a USB dongle. Kept by MAC inside the dongle's extra info (JSON key
 * "mac").
 */
public class ZbPaired {
    private String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
