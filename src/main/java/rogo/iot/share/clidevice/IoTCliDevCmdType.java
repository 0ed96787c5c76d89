/*
 * Defines the one-byte command codes that open the frames built by IoTCliDevBuilder and are
 * switched on by IoTCliDevReader.
 */
package rogo.iot.share.clidevice;

public class IoTCliDevCmdType {
    // Service(1)
    public static final byte CONTROL_DEVICE = 0x01;
    /**
     * Decoded in the same case as CONTROL_LOCATION, because both use one payload layout in
     * IoTCliDevReader.
     */
    public static final byte CONTROL_GROUP = 0x02;
    public static final byte CONTROL_LOCATION = 0x03;
    public static final byte CAPACITY_CONTROL = 0x03;
    public static final byte ACTIVE_SMART = 0x06;
    public static final byte REGISTER_ATTRIBUTES = 0x10;

    public static final byte PUSH_ATTRIBUTE_VALUE = 0x11;

    public static final byte REQUEST_SET_RADIO_NWK_CHANNEL = 0x12;


    public static final byte HIDDEN_SYNC_DEVICE_JSON = 0x11;
    public static final byte HIDDEN_SYNC_SMART_CMD_JSON = 0x11;
    public static final byte HIDDEN_SYNC_SMART_TRIGGER_JSON = 0x11;
    public static final byte HIDDEN_SYNC_SMART_SCHEDULE_JSON = 0x11;

    public static final byte NOTIFY_RADIO_NWK_STATUS = 0x12;
}
