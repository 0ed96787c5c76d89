/*
 * Sender type codes for byte 9 of a full message. IoTMsgBlockReader.getSenderFrom returns this
 * byte, and isFromApp tests it against APP, IOS and ANDROID.
 */
package rogo.iot.share.iotmsg.define;

public class IoTMsgSenderType {
    public static final byte UNKNOWN = 0x00;

    public static final byte CONTROL = 0x01; // for device control

    public static final byte APP = 13;

    /**
     * WILEDIRECT and CLOUD both equal 14, so a sender byte of 14 matches either name and cannot be
     * told apart by value.
     */
    public static final byte WILEDIRECT = 14;
    public static final byte CLOUD = 14;    // from cloud

    public static final byte IOS = 15;
    public static final byte ANDROID = 16;


    public static final byte DEVICE = 17;
    public static final byte DEVICE_SYNC = 18;

    public static final byte SCENARIO_UUID_V4 = 19;

    public static final byte AUTOMATION = 20;
    public static final byte AUTOMATION_UUID_V4 = 21;

    public static final byte SCHEDULE = 22;
    public static final byte SCHEDULE_UUID_V4 = 23;

    public static final byte GOOGLE_VOICE = 32;
    public static final byte ALEXA = 33;
    public static final byte OLLI = 34;
}
