/*
 * Mutable holder for one USB accessory. It is built empty through the no-argument constructor and
 * then filled field by field through the setters. No getter derives or checks anything, so a field
 * read before its setter runs is null, or 0 for type.
 */
package rogo.iot.module.platform.entity;

/**
 * An accessory plugged into a host device over USB (e.g. a zigbee dongle).
 */
public class IoTAccessoryUsbDevice {
    private String mac;
    private String productId;
    private int type;
    private IoTUsbInfo usbInfo;
    /**
     * The array is stored and returned as the same reference, with no copy, so a caller writing
     * into it changes this object.
     */
    private IoTRadioNwkProxyUsb[] radioNwkProxyUsbs;

    public IoTAccessoryUsbDevice() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public IoTUsbInfo getUsbInfo() {
        return usbInfo;
    }

    public void setUsbInfo(IoTUsbInfo usbInfo) {
        this.usbInfo = usbInfo;
    }

    public IoTRadioNwkProxyUsb[] getRadioNwkProxyUsbs() {
        return radioNwkProxyUsbs;
    }

    public void setRadioNwkProxyUsbs(IoTRadioNwkProxyUsb[] radioNwkProxyUsbs) {
        this.radioNwkProxyUsbs = radioNwkProxyUsbs;
    }
}
