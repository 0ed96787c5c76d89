/*
 * Carries what a camera reported during discovery, as delivered to
 * DiscoveryIpCameraCallback.onIpCameraFound; every field has a plain getter and setter that does
 * no checks.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * An IP camera found on the local network.
 */
public class IoTIpCameraFound {
    private String mac;
    private String fwVersion;
    /**
     * An int code, not a name; 0 until set.
     */
    private int manufacturer;
    private String model;
    /**
     * Stored as given; setUrl neither parses it nor joins it with port.
     */
    private String url;
    /**
     * An int that stays 0 until setPort is called.
     */
    private int port;
    /**
     * userName and pwd are kept as plain strings, null until set.
     */
    private String userName;
    private String pwd;
    private String serialNumber;

    /**
     * Leaves the strings null and the ints 0; values arrive only through the setters.
     */
    public IoTIpCameraFound() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
