/*
 * Sets the byte layout of the fixed message header shared by the connections, plus the one-byte
 * type codes for the data blocks that follow it. The header has the type at 0, section bytes at 1
 * and 2, two data bytes at 3 and 4, a reply port at 5 and 6, a transaction id at 7 and 8, a
 * sender-from byte at 9, and the sender id length at 10, with the sender id starting at 11.
 * Subclasses fill the protected payload array, and the two debugPayload methods print byte arrays
 * as hex strings on standard output.
 */
package rogo.iot.share.iotmsg;

public class IoTMsgBlockBase {

    /**
     * The numeric suffix in each name repeats its offset, so code that reads data[INDEX_X_n] is
     * reading byte n of the message.
     */
    public static final int INDEX_MSG_TYPE_0 = 0;
    public static final int INDEX_MSG_SECTION_1 = 1;
    public static final int INDEX_MSG_SECTION_EXTRA_2 = 2;
    public static final int INDEX_MSG_DATA_3 = 3;
    public static final int INDEX_MSG_DATA_4 = 4;
    /**
     * Bytes 5 and 6 hold a 16-bit port as two unsigned-short halves; the LAN connection writes its
     * own server port here before sending, so the peer knows where to reply.
     */
    public static final int INDEX_TCP_UDP_PORT_5 = 5;
    public static final int INDEX_TCP_UDP_PORT_6 = 6;
    /**
     * Bytes 7 and 8 make up the transaction id, which the receiver rebuilds as one unsigned short.
     */
    public static final int INDEX_TID_7 = 7;
    public static final int INDEX_TID_8 = 8;
    public static final int INDEX_SENDER_FROM_9 = 9;
    /**
     * This length is read unsigned, so a sender id can have 0 to 255 bytes, and the payload starts
     * at 11 plus that length.
     */
    public static final int INDEX_SENDER_SIZE_10 = 10;
    public static final int INDEX_SENDER_DATA_11 = 11;

    /**
     * Block type codes are single bytes, compared against a byte read from the message, so each
     * one needs to be unique within its use.
     */
    public static final byte BLOCK_ID_HEX = 0x01;
    public static final byte BLOCK_ID_STRING = 0x02;
    public static final byte BLOCK_ID_UUIDV4 = 0x03;

    public static final byte BLOCK_DATA_STRING = 0x04;
    public static final byte BLOCK_DATA_SHORT = 0x05;
    public static final byte BLOCK_DATA_INTEGER = 0x06;
    public static final byte BLOCK_DATA_LONG = 0x07;
    public static final byte BLOCK_DATA_RAW = 0x09;

    public static final byte BLOCK_KEY_STRING_OF_BLOCKDATA = 0x0a;
    public static final byte BLOCK_KEY_HEX_OF_BLOCKDATA = 0x0b;

    // MAC
    public static final byte BLOCK_MAC_HEX = 0x20;
    public static final byte BLOCK_MAC_UUIDV4 = 0x21;
    public static final byte BLOCK_MAC_STRING = 0x22;
    public static final byte BLOCK_LINKING_ID_3RD_SERVICE = 0x25;

    // ELM
    public static final byte BLOCK_EID = 0x40;
    public static final byte BLOCK_EID_ELM = 0x41;

    // Settings
    public static final byte BLOCK_EID_ELM_SIZESETTING = 0x42;

    // GRP
    public static final byte BLOCK_EID_GRP = 0x43;

    public static final byte BLOCK_EID_PRTC_ELMS = 0x44;
    public static final byte BLOCK_EID_INFO = 0x45;
    public static final byte BLOCK_EIDS = 0x46;
    public static final byte BLOCK_EID_CFMCMD = 0x47;
    public static final byte BLOCK_EID_MODE_TIME_CFMTRIGGER = 0x48;

    // SMID
    public static final byte BLOCK_SMID = 0x50;
    public static final byte BLOCK_SMID_EID_ROOTEID = 0x51;
    public static final byte BLOCK_SMID_EID = 0x52;
    public static final byte BLOCK_SMID_TRIGGERTYPE = 0x53;
    public static final byte BLOCK_SMID_EID_ROOTEID_PRTC_FILTER_CMDSIZE = 0x54;

    // TriggerCfg
    public static final byte BLOCK_TRIGGER_ZONE_CONTROL_INFO = 0x57;
    public static final byte BLOCK_TRIGGER_REPORT_INFO = 0x58;
    public static final byte BLOCK_TRIGGER_ELM_INFO = 0x5A;
    public static final byte BLOCK_TRIGGER_ELM_EXT_INFO = 0x5B;
    public static final byte BLOCK_TRIGGER_MIX = 0x5D;
    public static final byte BLOCK_TRIGGER_ANNOUNCE_INFO = 0x5E;
    public static final byte BLOCK_TRIGGER_KEY = 0X5F;

    // 3rd / Vendor
    public static final byte BLOCK_INFO_3RD = 0x60;
    public static final byte BLOCK_VENDOR_INFO = 0x61;
    public static final byte BLOCK_MESH_DEVKEY = 0x62;

    // WIFI
    public static final byte BLOCK_WIFI_AUTHTYPE_RSSI = 0x64;
    public static final byte BLOCK_WIFI_SOFTAP_OPTION = 0x65;

    // NetworkInterface
    public static final byte BLOCK_NETWORK_INTERFACE_INFO = 0x6a;
    public static final byte BLOCK_NETWORK_INTERFACE_STATUS = 0x70;

    // HEALTH - version
    public static final byte BLOCK_VERSION = 0x71;
    public static final byte BLOCK_PROTOCOL_INFO = 0x72;

    // TimeSchedule
    public static final byte BLOCK_TIMEJOB = 0x7a;
    public static final byte BLOCK_TIMECFG = 0x7b;
    public static final byte BLOCK_TIMEDATE = 0x7c;
    public static final byte BLOCK_TIMESCHEDULE_DAYWEEKS = 0x7d;
    public static final byte BLOCK_TIMESCHEDULE_DAYWEEKS_UTC0 = 0x7e;

    // ATTR
    public static final byte BLOCK_ATTR_INFO = 0x7f;
    /**
     * Codes 0x80 and above do not fit a signed byte without the cast, so as bytes they are
     * negative (0x80 is -128), and comparisons work only against values that are also bytes, not
     * ints read unsigned.
     */
    public static final byte BLOCK_ATTR_VALUE = (byte) 0x80;
    public static final byte BLOCK_ELM_ATTR_VALUE = (byte) 0x81;
    public static final byte BLOCK_ELMS = (byte) 0x82;
    public static final byte BLOCK_ATTRS = (byte) 0x83;
    public static final byte BLOCK_ELM_TYPE_ATTRS = (byte) 0x84;
    public static final byte BLOCK_ELM_TYPE_GRPS = (byte) 0x85;

    public static final byte BLOCK_ATTR_VALUE_REVERSE_DELAY_ELM = (byte) 0x86;
    public static final byte BLOCK_ATTR_REPORT_OPTION = (byte) 0x87;

    public static final byte BLOCK_GRP_ELMS = (byte) 0x88;

    public static final byte BLOCK_CINF = (byte) 0x8a;

    public static final byte BLOCK_STATE_AND_LOG_CID_DEPRECATED = (byte) 0x8b;
    public static final byte BLOCK_STATE_SENSOR_INFO = (byte) 0x8d;
    public static final byte BLOCK_STATE_SENSOR_LOG_SORTID = (byte) 0x8e;
    public static final byte BLOCK_STATE_SENSOR_LOG_DATA = (byte) 0x8f;

    public static final byte BLOCK_PAIRING_DEV_NAME = (byte) 0x90;
    public static final byte BLOCK_PAIRING_DEV_MANUFACTURER_NAME = (byte) 0x91;
    public static final byte BLOCK_PAIRING_RF_DEVICE_INFO = (byte) 0x93;
    public static final byte BLOCK_PAIRING_ZIGBEE_DEVICE_INFO = (byte) 0x96;
    public static final byte BLOCK_PAIRING_ZIGBEE_ENDPOINT_INFO = (byte) 0x97;

    public static final byte BLOCK_CUSTOM_DATA = (byte) 0xbf;

    // IR
    public static final byte BLOCK_IR_ZIP_CMD_HEADER = (byte) 0xc0;
    public static final byte BLOCK_IR_ZIP_CMD_DATA = (byte) 0xc1;
    public static final byte BLOCK_IR_RAW = (byte) 0xc2;

    public static final byte BLOCK_URI = (byte) 0xc7;
    public static final byte BLOCK_URL = (byte) 0xc8;

    // LOG
    public static final byte BLOCK_LOG_DATA = (byte) 0xca;

    // DECODER
    public static final byte BLOCK_DEVICE_DECODER = (byte) 0xd0;
    public static final byte BLOCK_DEVICE_EVENT_DECODER = (byte) 0xd1;
    public static final byte BLOCK_DEVICE_CONTROL_DECODER = (byte) 0xd2;

    // Large Block
    public static final byte BLOCK_LARGE_ATTR_VALUE = (byte) 0xcb;
    public static final byte BLOCK_LARGE_DATA_RAW = (byte) 0xe0;
    public static final byte BLOCK_LARGE_STRING = (byte) 0xe1;

    public static final byte PARTNER_BLOCK_CONFIG_SUPPORTS = (byte) 0xf0;
    public static final byte PARTNER_BLOCK_TEST_SUPPORTS = (byte) 0xf1;

    /**
     * May be null until a subclass fills it; both dump methods then print nothing.
     */
    protected byte[] payload;

    /**
     * Each byte is formatted with %02x, which prints a negative byte as its unsigned value, so
     * (byte) 0x80 appears as 80 and -1 as ff. The output is always two characters per byte.
     */
    public void debugPayload() {

        if (payload != null) {
            String data = "";
            for (byte aData : payload) {
                data += String.format("%02x", aData);
            }
            System.out.println("debugPayload1:" + data);
        }
    }

    /**
     * Static version of the dump for any array, with its own label so the two outputs can be told
     * apart in logs.
     */
    public static void debugPayload(byte[] payload) {
        if (payload != null) {
            String data = "";
            for (byte aData : payload) {
                data += String.format("%02x", aData);
            }
            System.out.println("debugPayload2:" + data);
        }
    }

    /**
     * Returns the internal array itself, not a copy, so changes by the caller show up in this
     * block.
     */
    public byte[] getPayload() {
        return payload;
    }


}
