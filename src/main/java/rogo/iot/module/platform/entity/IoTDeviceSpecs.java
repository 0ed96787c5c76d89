/*
 * Read-only description of one hosted device. All nine values are passed once to the constructor
 * and read back through getters; there are no setters, so a changed description means building a
 * new instance.
 */
package rogo.iot.module.platform.entity;

/**
 * Description of a device hosted by this platform (the host itself or a device attached to it),
 * as given by the device host module.
 */
public class IoTDeviceSpecs {
    private String mac;
    private String productId;
    private String defaultLabel;
    /**
     * The array is kept by reference and getFeatures returns that same array, so writing into it
     * changes this object.
     */
    private int[] features;
    private int fwCode;
    private int protocol;
    private int manufacturer;
    private int deviceType;
    private int subDeviceType;

    /**
     * No argument is checked, so a null mac, productId, defaultLabel or features is stored and
     * later returned as given.
     */
    public IoTDeviceSpecs(String mac, String productId, String defaultLabel, int[] features, int fwCode,
                          int protocol, int manufacturer, int deviceType, int subDeviceType) {
        this.mac = mac;
        this.productId = productId;
        this.defaultLabel = defaultLabel;
        this.features = features;
        this.fwCode = fwCode;
        this.protocol = protocol;
        this.manufacturer = manufacturer;
        this.deviceType = deviceType;
        this.subDeviceType = subDeviceType;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public String getDefaultLabel() {
        return defaultLabel;
    }

    public int[] getFeatures() {
        return features;
    }

    public int getFwCode() {
        return fwCode;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getSubDeviceType() {
        return subDeviceType;
    }
}
