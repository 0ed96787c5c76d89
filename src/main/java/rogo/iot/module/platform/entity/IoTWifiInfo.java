package rogo.iot.module.platform.entity;

/**
 * A Wi-Fi network seen by a device scan. rssi is in dBm (negative); the wire carries its
 * magnitude.
 */
public class IoTWifiInfo {
    private String ssid;
    private int authType;
    private int rssi;

    public IoTWifiInfo(String ssid, int authType) {
        this.ssid = ssid;
        this.authType = authType;
    }

    public String getSsid() {
        return ssid;
    }

    public int getAuthType() {
        return authType;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
