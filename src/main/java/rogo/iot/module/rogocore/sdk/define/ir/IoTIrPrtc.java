/*
 * Table of infrared protocol ids grouped into numbered families, plus two switch lookups between a
 * numeric manufacturer code and the protocol ids that belong to it. getPrtcAcByManufacturer goes
 * from a code to every protocol in that code's family, and getManufacturerByPtc goes back from one
 * protocol to a one-element array holding its code. Both build a new array on each call, so
 * callers may change the result without affecting later calls.
 */
package rogo.iot.module.rogocore.sdk.define.ir;

public class IoTIrPrtc {
    /**
     * Every value here lies between 0x01 and 0x7A and must stay unique, since both lookups use
     * these constants as switch labels and a repeated label is a compile error. The suffix numbers
     * within a family do not follow value order.
     */
    public static final int DAIKIN_1 = 0x10;
    public static final int DAIKIN_2 = 0x35;
    public static final int DAIKIN_3 = 0x3D;
    public static final int DAIKIN_4 = 0x41;
    public static final int DAIKIN_5 = 0x43;
    public static final int DAIKIN_6 = 0x44;
    public static final int DAIKIN_7 = 0x46;
    public static final int DAIKIN_8 = 0x4E;
    public static final int DAIKIN_9 = 0x72;
    public static final int DAIKIN_10 = 0x7A;

    public static final int PANASONIC_1 = 0x05;
    public static final int PANASONIC_2 = 0x31;
    public static final int PANASONIC_3 = 0x60;

    public static final int MITSUBISHI_1 = 0x0C;
    public static final int MITSUBISHI_2 = 0x14;
    public static final int MITSUBISHI_3 = 0x27;
    public static final int MITSUBISHI_4 = 0x3B;
    public static final int MITSUBISHI_5 = 0x3C;
    public static final int MITSUBISHI_6 = 0x47;
    public static final int MITSUBISHI_7 = 0x48;

    public static final int SAMSUNG_1 = 0x2E;
    public static final int SAMSUNG_2 = 0x38;

    public static final int LG_1 = 0x0A;
    public static final int LG_2 = 0x33;

    public static final int SONY_1 = 0x04;
    public static final int SONY_2 = 0x4A;

    public static final int TOSHIBA_1 = 0x20;

    public static final int MIDEA_1 = 0x22;
    public static final int MIDEA_2 = 0x57;

    public static final int GREE_1 = 0x18;

    public static final int SHARP_1 = 0x3E;

    public static final int HITACHI_1 = 0x28;
    public static final int HITACHI_2 = 0x29;
    public static final int HITACHI_3 = 0x2A;
    public static final int HITACHI_4 = 0x49;
    public static final int HITACHI_5 = 0x4D;
    public static final int HITACHI_6 = 0x55;
    public static final int HITACHI_7 = 0x6F;
    public static final int HITACHI_8 = 0x71;

    public static final int HAIER_1 = 0x26;
    public static final int HAIER_2 = 0x2C;
    public static final int HAIER_3 = 0x65;
    public static final int HAIER_4 = 0x73;

    public static final int CASPER_1 = 0x0F;
    public static final int CASPER_2 = 0x6E;
    public static final int CASPER_3 = 0x30;

    public static final int CORONA_1 = 0x56;

    public static final int SANYO_1 = 0x59;
    public static final int SANYO_2 = 0x69;
    public static final int SANYO_3 = 0x79;
    public static final int SANYO_4 = 0x0B;
    public static final int SANYO_5 = 0x16;

    public static final int CARRIER_1 = 0x25;
    public static final int CARRIER_2 = 0x53;
    public static final int CARRIER_3 = 0x54;
    public static final int CARRIER_4 = 0x74;

    public static final int FUJITSU_1 = 0x21;

    public static final int VESTEL_1 = 0x36;

    /**
     * This id and the two below it have no case in either lookup, so getManufacturerByPtc gives
     * {255} for them and no manufacturer code returns them.
     */
    public static final int SYMPHONY = 0x4C;

    public static final int NEC = 0x03;

    public static final int UNKNOWN = 0x01;

    /**
     * Returns the protocol ids to try for a manufacturer code, in family order. A code with no
     * case, such as 1004 or 1008, returns an empty array rather than null, so a loop over the
     * result simply does nothing.
     */
    public static int[] getPrtcAcByManufacturer(int manufacturer) {
        switch (manufacturer) {
            // Example: 1000 returns two ids, 0x2E and 0x38, in that order.
            case 1000:
                return new int[]{IoTIrPrtc.SAMSUNG_1, IoTIrPrtc.SAMSUNG_2};
            case 1001:
                return new int[]{IoTIrPrtc.SONY_1, IoTIrPrtc.SONY_2};
            case 1002:
                return new int[]{IoTIrPrtc.LG_1, IoTIrPrtc.LG_2};
            case 1003:
                return new int[]{IoTIrPrtc.SHARP_1};
            case 1005:
                return new int[]{IoTIrPrtc.CASPER_1, IoTIrPrtc.CASPER_3};
            case 1006:
                return new int[]{IoTIrPrtc.TOSHIBA_1};
            case 1007:
                return new int[]{IoTIrPrtc.PANASONIC_1, IoTIrPrtc.PANASONIC_2, IoTIrPrtc.PANASONIC_3};
            // The longer families return every numbered member in ascending value, e.g. 1009 gives
            // eight ids from 0x28 to 0x71 and 1010 gives ten from 0x10 to 0x7A.
            case 1009:
                return new int[]{IoTIrPrtc.HITACHI_1, IoTIrPrtc.HITACHI_2, IoTIrPrtc.HITACHI_3,
                        IoTIrPrtc.HITACHI_4, IoTIrPrtc.HITACHI_5, IoTIrPrtc.HITACHI_6,
                        IoTIrPrtc.HITACHI_7, IoTIrPrtc.HITACHI_8};
            case 1010:
                return new int[]{IoTIrPrtc.DAIKIN_1, IoTIrPrtc.DAIKIN_2, IoTIrPrtc.DAIKIN_3,
                        IoTIrPrtc.DAIKIN_4, IoTIrPrtc.DAIKIN_5, IoTIrPrtc.DAIKIN_6,
                        IoTIrPrtc.DAIKIN_7, IoTIrPrtc.DAIKIN_8, IoTIrPrtc.DAIKIN_9, IoTIrPrtc.DAIKIN_10};
            case 1016:
                return new int[]{IoTIrPrtc.MITSUBISHI_1, IoTIrPrtc.MITSUBISHI_2, IoTIrPrtc.MITSUBISHI_3,
                        IoTIrPrtc.MITSUBISHI_4, IoTIrPrtc.MITSUBISHI_5, IoTIrPrtc.MITSUBISHI_6,
                        IoTIrPrtc.MITSUBISHI_7};
            // 1017 returns its five ids in suffix order, which here is not value order: 0x59,
            // 0x69, 0x79, 0x0B, 0x16.
            case 1017:
                return new int[]{IoTIrPrtc.SANYO_1, IoTIrPrtc.SANYO_2, IoTIrPrtc.SANYO_3, IoTIrPrtc.SANYO_4, IoTIrPrtc.SANYO_5};
            // Case order does not matter because a switch on an int matches by value, so placing
            // 1014 and 1012 after 1017 changes nothing.
            case 1014:
                return new int[]{IoTIrPrtc.FUJITSU_1};
            case 1012:
                return new int[]{IoTIrPrtc.GREE_1};
            case 1021:
                return new int[]{IoTIrPrtc.HAIER_1, IoTIrPrtc.HAIER_2, IoTIrPrtc.HAIER_3, IoTIrPrtc.HAIER_4};
            case 1031:
                return new int[]{IoTIrPrtc.VESTEL_1};
            case 1022:
                return new int[]{IoTIrPrtc.CORONA_1};
            case 1011:
                return new int[]{IoTIrPrtc.MIDEA_1, IoTIrPrtc.MIDEA_2};
            case 1030:
                return new int[]{IoTIrPrtc.CARRIER_1, IoTIrPrtc.CARRIER_2, IoTIrPrtc.CARRIER_3, IoTIrPrtc.CARRIER_4};
            default:
                return new int[]{};
        }
    }

    /**
     * Reverse lookup from one protocol id to its manufacturer code, always as a one-element array.
     * Every id of a family falls through to the same return, e.g. 0x49 reaches the 1009 branch.
     */
    public static int[] getManufacturerByPtc(int ptc) {
        // The labels are compile-time constants from this class, so changing a constant's value
        // moves it in both lookups at once.
        switch (ptc) {
            case IoTIrPrtc.SAMSUNG_1:
            case IoTIrPrtc.SAMSUNG_2:
                return new int[]{1000};
            case IoTIrPrtc.SONY_1:
            case IoTIrPrtc.SONY_2:
                return new int[]{1001};
            case IoTIrPrtc.LG_1:
            case IoTIrPrtc.LG_2:
                return new int[]{1002};
            case IoTIrPrtc.SHARP_1:
                return new int[]{1003};
            case IoTIrPrtc.CASPER_1:
            case IoTIrPrtc.CASPER_2:
            case IoTIrPrtc.CASPER_3:
                return new int[]{1005};
            case IoTIrPrtc.TOSHIBA_1:
                return new int[]{1006};
            case IoTIrPrtc.PANASONIC_1:
            case IoTIrPrtc.PANASONIC_2:
            case IoTIrPrtc.PANASONIC_3:
                return new int[]{1007};
            case IoTIrPrtc.HITACHI_1:
            case IoTIrPrtc.HITACHI_2:
            case IoTIrPrtc.HITACHI_3:
            case IoTIrPrtc.HITACHI_4:
            case IoTIrPrtc.HITACHI_5:
            case IoTIrPrtc.HITACHI_6:
            case IoTIrPrtc.HITACHI_7:
            case IoTIrPrtc.HITACHI_8:
                return new int[]{1009};
            case IoTIrPrtc.DAIKIN_1:
            case IoTIrPrtc.DAIKIN_2:
            case IoTIrPrtc.DAIKIN_3:
            case IoTIrPrtc.DAIKIN_4:
            case IoTIrPrtc.DAIKIN_5:
            case IoTIrPrtc.DAIKIN_6:
            case IoTIrPrtc.DAIKIN_7:
            case IoTIrPrtc.DAIKIN_8:
            case IoTIrPrtc.DAIKIN_9:
            case IoTIrPrtc.DAIKIN_10:
                return new int[]{1010};
            case IoTIrPrtc.MITSUBISHI_1:
            case IoTIrPrtc.MITSUBISHI_2:
            case IoTIrPrtc.MITSUBISHI_3:
            case IoTIrPrtc.MITSUBISHI_4:
            case IoTIrPrtc.MITSUBISHI_5:
            case IoTIrPrtc.MITSUBISHI_6:
            case IoTIrPrtc.MITSUBISHI_7:
                return new int[]{1016};
            case IoTIrPrtc.SANYO_1:
            case IoTIrPrtc.SANYO_2:
            case IoTIrPrtc.SANYO_3:
            case IoTIrPrtc.SANYO_4:
            case IoTIrPrtc.SANYO_5:
                return new int[]{1017};
            case IoTIrPrtc.FUJITSU_1:
                return new int[]{1014};
            case IoTIrPrtc.GREE_1:
                return new int[]{1012};
            case IoTIrPrtc.HAIER_1:
            case IoTIrPrtc.HAIER_2:
            case IoTIrPrtc.HAIER_3:
            case IoTIrPrtc.HAIER_4:
                return new int[]{1021};
            case IoTIrPrtc.VESTEL_1:
                return new int[]{1031};
            case IoTIrPrtc.CORONA_1:
                return new int[]{1022};
            case IoTIrPrtc.MIDEA_1:
            case IoTIrPrtc.MIDEA_2:
                return new int[]{1011};
            case IoTIrPrtc.CARRIER_1:
            case IoTIrPrtc.CARRIER_2:
            case IoTIrPrtc.CARRIER_3:
            case IoTIrPrtc.CARRIER_4:
                return new int[]{1030};
            // Any id without a case, including values outside the constant table such as 0x00 or
            // 0x7F, returns {255}, whereas a miss in the forward lookup returns an empty array.
            default:
                return new int[]{255};
        }
    }
}
