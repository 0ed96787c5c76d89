/*
 * Defines two integer codes for the MQTT security type.
 */
package rogo.iot.share.common.define;

public class IoTMqttSecureType {
    public static final int TYPE_CERT_DEFAULT = 2;
    public static final int TYPE_PARTNER_APP = 255;
}
