/*
 * Vendor model ids, company ids and opcodes grouped by vendor family. Each vendor model id that
 * has a company constant here holds that company id in its upper 16 bits. For example, 0x02110000
 * has 0x0211 on top, and 0x02E50001 has 0x02E5.
 */
package rogo.iot.share.directcore.mesh;

public class RogoMeshId {

    public static final int VENDOR_NORDIC_MODEL_ID = 0x11111111;
    public static final int VENDOR_NORDIC_COMPANY_ID = 0x1111;

    public static final int OPCODE_V1_SET_HUB_ADDRESS = 0xC0;
    public static final int OPCODE_GET_HUB_ADDRESS = 0xC1;
    public static final int OPCODE_GET_MAC_ADDRESS = 0xC3;
    public static final int OPCODE_V1_CONTROL_SWITCH = 0xC4;
    public static final int OPCODE_CONTROL_ALL_TOUCH = 0xC5;

    public static final int VENDOR_TELINK_MODEL_ID = 0x02110000;

    public static final int VENDOR_TELINK_MODEL_ID_2 = 0x02110001;
    public static final int VENDOR_TELINK_COMPANY_ID = 0x0211;

    /**
     * The byte and int forms hold the same opcode. As a signed byte, (byte)0xE0 is -32, so
     * comparing it with an unsigned int read needs the int form.
     */
    public static final byte TELINK_OPCODE_V2_SET_HUB_ADDRESS_B = (byte)0xE0;
    public static final int TELINK_OPCODE_V2_SET_HUB_ADDRESS_I = 0xE0;
    /**
     * Same pairing as above; (byte)0xE1 is -31 as a signed byte.
     */
    public static final byte TELINK_OPCODE_CONFIRM_SECURE_SETUP_B = (byte)0xE1;
    public static final int TELINK_OPCODE_CONFIRM_SERCUE_SETUP_I = 0xE1;
    public static final int TELINK_OPCODE_CONTROL_SWITCH_ACK = 0xE2;
    public static final int TELINK_OPCODE_CONTROL_SWITCH_UNACK = 0xE3;
    public static final int OPCODE_CONTROL_MOTOR = 0xE4;
    public static final int OPCODE_NOTIFY_SENSOR = 0xE5;
    public static final int OPCODE_GET_SWITCH_PLUG_STATE = 0xE6;


    public static final int ESP_VENDOR_MODEL = 0x00010001;


    public static final int WILE_VENDOR_MODEL = 0x02E50001;
    public static final int WILE_COMPANY_ID = 0x02E5;
    /**
     * This has the same value as OPCODE_V1_SET_HUB_ADDRESS (0xC0), so the opcode alone cannot tell
     * these vendors apart without the company id.
     */
    public static final int WILE_OPCODE_CONFIG = 0xC0;


}
