package rogo.iot.share.iotmsg.define;

/**
 * Values for payload byte 1, the command section. Byte 2 then picks a meaning from
 * IoTMsgCmdSectionExtra that only holds within this section.
 */
public class IoTMsgCmdSection {

    public static final byte STATE = 0x01;
        //section data1 extra define: from 0x01 to 0XFF
        //see class IoTMsgCmdSectionExtra,eg: IoTMsgCmdSectionExtra.STATE___DEVICE
    public static final byte GROUP_REMOVED = 0x03;
    public static final byte DEVICE = 0x04;  //device extend
        //section data1 extra define: from 0x01 to 0XFF
        //see class IoTMsgCmdSectionExtra,eg: IoTMsgCmdSectionExtra.DEVICE___BIND_GRP
    public static final byte SMART = 0X0B; // (11)
        // see class IoTMsgCmdSectionExtra,eg: IoTMsgCmdSectionExtra.SMART___REMOVE_ANNOUNCE
    public static final byte CONFIG = 0X0F;// (15)
    public static final byte CLOUD_REMOVED = 0X20;
    /**
     * Values above 0x7F need the (byte) cast and read back negative, so compare against these
     * constants rather than int literals like 0xBC.
     */
    public static final byte SYNC_REMOVED = (byte) 0XBC;
    public static final byte OS = (byte) 0XC0;

    public static final byte LINUX_REMOVED = (byte) 0XC1;
    public static final byte MESH = (byte) 0XC2;
    public static final byte ZIGBEE = (byte) 0XC3;
    public static final byte RF = (byte) 0XC4;
    public static final byte IR =(byte)0XC5;
    public static final byte WILE =(byte)0XC6;
    public static final byte MATTER =(byte)0XC7;

    public static final byte MEDIA =(byte)0XF0;
        //see class IoTMsgCmdSectionExtra,eg: IoTMsgCmdSectionExtra.MEDIA___EQUALIZER_SETTING

    public static final byte VENDOR = (byte) 0XFD;
        //section data1 extra define: from 0x01 to 0XFF
        //see class IoTMsgCmdSectionExtra,eg: IoTMsgCmdSectionExtra.VENDOR_MOTOR_CALIB
    public static final byte PARTNER = (byte) 0XFE;
        //section data1 extra define: from 0x01 to 0XFF
        //see class IoTMsgCmdSectionExtra,eg: IoTMsgCmdSectionExtra.PARTNER___TESTING_AVAILABLE_STATUS
    public static final byte CUSTOM = (byte) 0XFF;  //cmd extra define:0X00 to 0XFF

}
