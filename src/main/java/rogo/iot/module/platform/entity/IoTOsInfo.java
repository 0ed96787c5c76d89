package rogo.iot.module.platform.entity;

/**
 * Operating system of a device, read from entries 1 and 2 of its OS info attribute (45056).
 */
public class IoTOsInfo {
    private int type;
    private int version;

    public IoTOsInfo(int type, int version) {
        this.type = type;
        this.version = version;
    }
}
