/*
 * Immutable value for one USB accessory: all four identifiers are fixed at construction and
 * afterwards only read through getters, so a changed identity needs a new instance.
 */
package rogo.iot.module.platform.entity;

/**
 * USB identity of an accessory plugged into a host device.
 */
public class IoTUsbInfo {
    private int usbId;
    private int usbProductId;
    private int usbVendorId;
    /**
     * The constructor stores it unchecked, so it may be null.
     */
    private String productName;

    public IoTUsbInfo(int usbId, int usbProductId, int usbVendorId, String productName) {
        this.usbId = usbId;
        this.usbProductId = usbProductId;
        this.usbVendorId = usbVendorId;
        this.productName = productName;
    }

    public int getUsbId() {
        return usbId;
    }

    public int getUsbProductId() {
        return usbProductId;
    }

    public int getUsbVendorId() {
        return usbVendorId;
    }

    public String getProductName() {
        return productName;
    }
}
