package rogo.iot.module.platform.entity;

/**
 * One network interface of a device: number, type, link status, auth, signal strength, optional
 * data (e.g. the SSID bytes) and optional IPv4 address.
 */
public class IoTNetworkConnectivity {
    private int infNo;
    private int infType;
    private int status;
    private int auth;
    private int strength;
    private byte[] ipV4;
    private byte[] data;

    public IoTNetworkConnectivity() {
    }

    public int getInfType() {
        return infType;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getIpV4() {
        return ipV4;
    }

    public void setInfNo(int infNo) {
        this.infNo = infNo;
    }

    public void setInfType(int infType) {
        this.infType = infType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public void setIpV4(byte[] ipV4) {
        this.ipV4 = ipV4;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
