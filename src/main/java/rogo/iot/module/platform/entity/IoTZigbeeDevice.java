/*
 * Describes a zigbee device with no matching model. The constructor fixes the network address,
 * IEEE address and device id from the pairing info. Name, manufacturer, codes, status, version and
 * endpoints are then filled in through setters. Getters expose the IEEE address, name and
 * manufacturer.
 */
package rogo.iot.module.platform.entity;

/**
 * A zigbee device paired by a gateway but matching no known product model.
 * nwkAddr and deviceId are entries 0 and 1 of the pairing info block.
 */
public class IoTZigbeeDevice {
    private int nwkAddr;
    private byte[] ieeeAddr;
    private int deviceId;
    private String name;
    private String manufacturer;
    private int manufacturerCode;
    private int profileId;
    private int status;
    private int deviceVersion;
    private IoTZigbeeEndpoint[] endpoints;

    public IoTZigbeeDevice(int nwkAddr, byte[] ieeeAddr, int deviceId) {
        this.nwkAddr = nwkAddr;
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // here.
        this.ieeeAddr = ieeeAddr;
        this.deviceId = deviceId;
    }

    public byte[] getIeeeAddr() {
        return ieeeAddr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setManufacturerCode(int manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /**
     * Stored as given; the endpoint objects stay shared with the caller.
     */
    public void setEndpoints(IoTZigbeeEndpoint[] endpoints) {
        this.endpoints = endpoints;
    }
}
