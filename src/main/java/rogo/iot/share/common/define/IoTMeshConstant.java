/*
 * Names Bluetooth Mesh model identifiers: the SIG-defined 16-bit model IDs plus one 32-bit vendor
 * model.
 */
package rogo.iot.share.common.define;

public class IoTMeshConstant {

    public static final int CONFIGURATION_SVR = 0x0000;
    public static final int HEALTH_SERVER = 0x0002;
    public static final int GENERIC_ON_OFF_SERVER = 0x1000;
    public static final int GENERIC_ON_OFF_CLIENT = 0x1001;
    public static final int GENERIC_LEVEL = 0x1002;
    public static final int LIGHT_LIGHTNESS = 0x1300;
    public static final int LIGHT_HSL = 0x1307;
    public static final int LIGHT_CTL = 0x1303;

    /**
     * This literal exceeds Integer.MAX_VALUE, so as a Java int it is negative; mask it with
     * 0xFFFFFFFFL for unsigned use.
     */
    public static final int VENDOR_MODEL_DIENQUANG = 0x80010001;
}
