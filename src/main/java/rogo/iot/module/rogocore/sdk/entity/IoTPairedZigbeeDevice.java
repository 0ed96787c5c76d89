/*
 * Links a device's mac and nwkAddr to the IoTProductModel found for it. It is a mutable holder,
 * filled by the three-argument constructor or by setters.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * Zigbee device paired through a gateway, with its known product model.
 */
public class IoTPairedZigbeeDevice {
    private String mac;
    /**
     * Held by reference, and null when the object is built with the empty constructor.
     */
    private IoTProductModel ioTProductModel;
    private int nwkAddr;

    public IoTPairedZigbeeDevice() {
    }

    public IoTPairedZigbeeDevice(String mac, IoTProductModel ioTProductModel, int nwkAddr) {
        this.mac = mac;
        this.ioTProductModel = ioTProductModel;
        this.nwkAddr = nwkAddr;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public IoTProductModel getIoTProductModel() {
        return ioTProductModel;
    }

    public void setIoTProductModel(IoTProductModel ioTProductModel) {
        this.ioTProductModel = ioTProductModel;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }

    public void setNwkAddr(int nwkAddr) {
        this.nwkAddr = nwkAddr;
    }
}
