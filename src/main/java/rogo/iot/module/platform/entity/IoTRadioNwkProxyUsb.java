package rogo.iot.module.platform.entity;

/**
 * A radio network an accessory USB device serves as a proxy for (3 = zigbee).
 */
public class IoTRadioNwkProxyUsb {
    private int radioNwkType;

    public IoTRadioNwkProxyUsb() {
    }

    public int getRadioNwkType() {
        return radioNwkType;
    }

    public void setRadioNwkType(int radioNwkType) {
        this.radioNwkType = radioNwkType;
    }
}
