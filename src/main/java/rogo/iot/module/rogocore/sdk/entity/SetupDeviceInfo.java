/*
 * Immutable once built: values go in only through the constructors and come out through getters,
 * because there are no setters. Each longer constructor adds one field to the previous one. Fields
 * that are left out keep their defaults: null for productId, 0 for deviceSubType and nwkAddr.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * Input of a device setup.
 */
public class SetupDeviceInfo {
    private String mac;
    private String label;
    private String groupId;
    private String productId;
    private int deviceSubType;
    private int nwkAddr;

    /**
     * With no arguments every field stays unset, and no setter exists to fill it later.
     */
    public SetupDeviceInfo() {
    }

    /**
     * For example, new SetupDeviceInfo(mac, label, groupId) gives getProductId() null and
     * getDeviceSubType() 0.
     */
    public SetupDeviceInfo(String mac, String label, String groupId) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
    }

    public SetupDeviceInfo(String mac, String label, String groupId, String productId) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
        this.productId = productId;
    }

    public SetupDeviceInfo(String mac, String label, String groupId, String productId, int deviceSubType) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
        this.productId = productId;
        this.deviceSubType = deviceSubType;
    }

    /**
     * The only constructor that sets nwkAddr; with the others, getNwkAddr() returns 0.
     */
    public SetupDeviceInfo(String mac, String label, String groupId, String productId, int deviceSubType, int nwkAddr) {
        this.mac = mac;
        this.label = label;
        this.groupId = groupId;
        this.productId = productId;
        this.deviceSubType = deviceSubType;
        this.nwkAddr = nwkAddr;
    }

    public String getMac() {
        return mac;
    }

    public String getLabel() {
        return label;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getProductId() {
        return productId;
    }

    public int getDeviceSubType() {
        return deviceSubType;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }
}
