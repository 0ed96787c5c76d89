package rogo.iot.module.platform.entity;

import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * State of one element: the last value of each attribute, keyed by attribute type. Every value is
 * an attribute value array {attrType, v1, v2, ...} as carried on the wire.
 * <p>
 * The decoded getters read these attributes (values as on the wire, 16-bit):
 * 1 on/off {1, on}; 2 open/close {2, mode, percent}; 3 lock {3, value}; 17 mode; 18 fan swing;
 * 19 fan speed; 20 temperature set; 28 dim 0..1000; 29 kelvin; 30 {30, dim, kelvin};
 * 31 hsv {31, hue*10, sat*1000, val*1000}; 48 temperature {48, tenths of a degree, signed};
 * 49 humidity %; 50 lux; 51 battery %; 52 contact {52, kind, state} (kind 0x38 = wall-mount
 * sensor, otherwise a door sensor; state 1 = open / mounted); 53 online status; 54 rssi (signed);
 * 55 button event {55, button, event}; 56 knob event {56, knob, event, step, value};
 * 57 equalizer {57, preset, band values...}; 257 AC state {257, power, mode, temp, fan, swing}.
 * <p>
 * The blocks B0..B8 group these attributes as the cloud state and the SDK getters use them:
 * B0 on/off, B1 button event, B2 lux, B3 contact, B4 dim/kelvin (30, else 28, else 29), B5 hsv,
 * B6 open/close (else lock), B7 knob event (else equalizer), B8 AC state. A block is the stored
 * attribute value array, or null when none of its attributes is stored.
 * <p>
 * Stored by the DAO through subclasses; elm is part of the primary key (the subclass adds the
 * device). Field names are the column and JSON names.
 */
public class IoTElmStateBlock {
    private static final int ATTR_ON_OFF = 1;
    private static final int ATTR_OPEN_CLOSE = 2;
    private static final int ATTR_LOCK = 3;
    private static final int ATTR_MODE = 17;
    private static final int ATTR_FAN_SWING = 18;
    private static final int ATTR_FAN_SPEED = 19;
    private static final int ATTR_TEMP_SET = 20;
    private static final int ATTR_DIM = 28;
    private static final int ATTR_KELVIN = 29;
    private static final int ATTR_DIM_KELVIN = 30;
    private static final int ATTR_HSV = 31;
    private static final int ATTR_TEMP = 48;
    private static final int ATTR_HUMID = 49;
    private static final int ATTR_LUX = 50;
    private static final int ATTR_BATTERY = 51;
    private static final int ATTR_CONTACT = 52;
    private static final int ATTR_ONLINE = 53;
    private static final int ATTR_RSSI = 54;
    private static final int ATTR_BUTTON_EVT = 55;
    private static final int ATTR_KNOB_EVT = 56;
    private static final int ATTR_EQUALIZER = 57;
    private static final int ATTR_AC_STATE = 257;

    private static final int CONTACT_KIND_WALL_MOUNT = 0x38;

    /**
     * Accessory USB device info (46080..46084) and the accessory list marker (46095).
     */
    private static final int[] ATTRS_ACCESSORY_USB = {46080, 46081, 46082, 46083, 46084, 46095};

    private static final int[][] BLOCK_ATTRS = {
            {ATTR_ON_OFF},
            {ATTR_BUTTON_EVT},
            {ATTR_LUX},
            {ATTR_CONTACT},
            {ATTR_DIM_KELVIN, ATTR_DIM, ATTR_KELVIN},
            {ATTR_HSV},
            {ATTR_OPEN_CLOSE, ATTR_LOCK},
            {ATTR_KNOB_EVT, ATTR_EQUALIZER},
            {ATTR_AC_STATE}
    };

    private String sid;
    @DaoPrimary
    private int elm;
    private int type;
    private HashMap<Integer, int[]> states;

    public IoTElmStateBlock() {
    }

    public IoTElmStateBlock(String sid, int elm, int type) {
        this.sid = sid;
        this.elm = elm;
        this.type = type;
        this.states = new HashMap<>();
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public HashMap<Integer, int[]> getStates() {
        return states;
    }

    public void setStates(HashMap<Integer, int[]> states) {
        this.states = states;
    }

    public synchronized HashMap<Integer, int[]> getStatesNotNull() {
        if (states == null) {
            states = new HashMap<>();
        }
        return states;
    }

    /**
     * Drops the accessory USB device attributes, before a new accessory list is stored.
     */
    public void clearInfoAccessoryUsbDevice() {
        HashMap<Integer, int[]> map = getStatesNotNull();
        for (int attr : ATTRS_ACCESSORY_USB) {
            map.remove(attr);
        }
    }

    public int[] getB0() {
        return getBlock(0);
    }

    public int[] getB1() {
        return getBlock(1);
    }

    public int[] getB2() {
        return getBlock(2);
    }

    public int[] getB3() {
        return getBlock(3);
    }

    public int[] getB4() {
        return getBlock(4);
    }

    public int[] getB5() {
        return getBlock(5);
    }

    public int[] getB6() {
        return getBlock(6);
    }

    public int[] getB7() {
        return getBlock(7);
    }

    public int[] getB8() {
        return getBlock(8);
    }

    public boolean isOn() {
        return getValue(ATTR_ON_OFF, 1, 0) != 0;
    }

    public boolean isLocked() {
        return getValue(ATTR_LOCK, 1, 0) != 0;
    }

    /**
     * True when a door sensor reports open.
     */
    public boolean isDoorOpent() {
        int[] contact = getAttr(ATTR_CONTACT, 3);
        return contact != null && contact[1] != CONTACT_KIND_WALL_MOUNT && contact[2] != 0;
    }

    /**
     * True when a wall-mount sensor reports mounted.
     */
    public boolean isWallMounted() {
        int[] contact = getAttr(ATTR_CONTACT, 3);
        return contact != null && contact[1] == CONTACT_KIND_WALL_MOUNT && contact[2] != 0;
    }

    /**
     * Brightness 0..1000 from attribute 28, else from 30; 50 when neither is stored.
     */
    public int getDim() {
        int[] dim = getAttr(ATTR_DIM, 2);
        if (dim != null) {
            return dim[1];
        }
        return getValue(ATTR_DIM_KELVIN, 1, 50);
    }

    /**
     * Colour temperature from attribute 29, else from 30; 4500 when neither is stored.
     */
    public int getKelvin() {
        int[] kelvin = getAttr(ATTR_KELVIN, 2);
        if (kelvin != null) {
            return kelvin[1];
        }
        return getValue(ATTR_DIM_KELVIN, 2, 4500);
    }

    /**
     * {hue 0..360, saturation 0..1, value 0..1}; {180, 0.5, 0.5} when not stored.
     */
    public float[] getHsv() {
        int[] hsv = getAttr(ATTR_HSV, 4);
        if (hsv == null) {
            return new float[]{180F, 0.5F, 0.5F};
        }
        return new float[]{hsv[1] / 10F, hsv[2] / 1000F, hsv[3] / 1000F};
    }

    public int getMode() {
        return getValue(ATTR_MODE, 1, 1);
    }

    public int getTempSet() {
        return getValue(ATTR_TEMP_SET, 1, 30);
    }

    /**
     * Measured temperature in degrees; 30 when not stored.
     */
    public float getTemp() {
        int[] temp = getAttr(ATTR_TEMP, 2);
        if (temp == null) {
            return 30F;
        }
        return ((short) temp[1]) / 10F;
    }

    public int getHumid() {
        return getValue(ATTR_HUMID, 1, 50);
    }

    public int getOpenCloseMode() {
        return getValue(ATTR_OPEN_CLOSE, 1, 2);
    }

    public int getLux() {
        return getValue(ATTR_LUX, 1, 0);
    }

    public int getBaterry() {
        return getValue(ATTR_BATTERY, 1, 0);
    }

    public int getFanSpeed() {
        return getValue(ATTR_FAN_SPEED, 1, 0);
    }

    public int getFanSwing() {
        return getValue(ATTR_FAN_SWING, 1, 0xFF);
    }

    public int getOnlineStatus() {
        return getValue(ATTR_ONLINE, 1, 0);
    }

    /**
     * Signal strength in dBm; -999 when not stored.
     */
    public int getRssi() {
        int[] rssi = getAttr(ATTR_RSSI, 2);
        if (rssi == null) {
            return -999;
        }
        return (short) rssi[1];
    }

    /**
     * The stored value array of the attribute when it holds at least minLength entries, else null.
     */
    private int[] getAttr(int attrType, int minLength) {
        int[] value = getStatesNotNull().get(attrType);
        if (value == null || value.length < minLength) {
            return null;
        }
        return value;
    }

    private int getValue(int attrType, int idx, int defaultValue) {
        int[] value = getAttr(attrType, idx + 1);
        return value != null ? value[idx] : defaultValue;
    }

    private int[] getBlock(int block) {
        HashMap<Integer, int[]> map = getStatesNotNull();
        for (int attr : BLOCK_ATTRS[block]) {
            int[] value = map.get(attr);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
