/*
 * Mutable record of one RF device found during pairing. It can be filled all at once through the
 * eight-argument constructor, or field by field through setters after the empty one. Only some of
 * the stored fields have accessors.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * RF device reported by a gateway during pairing.
 */
public class IoTPairedRfDevice {
    private int address;
    private int deviceType;
    private int info2;
    private String name;
    private String manufacturer;
    private int info3;
    private int[] attrs;
    private String productId;

    /**
     * Leaves the ints at 0 and the strings and attrs at null.
     */
    public IoTPairedRfDevice() {
    }

    /**
     * Copies each argument into its field as given. attrs is kept by reference, so later changes
     * to the caller's array show through getAttrs.
     */
    public IoTPairedRfDevice(int address, int deviceType, int info2, String name, String manufacturer, int info3, int[] attrs, String productId) {
        this.address = address;
        this.deviceType = deviceType;
        this.info2 = info2;
        this.name = name;
        this.manufacturer = manufacturer;
        this.info3 = info3;
        this.attrs = attrs;
        this.productId = productId;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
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

    /**
     * Returns the held array, not a copy, and it may be null.
     */
    public int[] getAttrs() {
        return attrs;
    }

    public void setAttrs(int[] attrs) {
        this.attrs = attrs;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
