package rogo.iot.module.rogocore.basesdk.define;

/**
 * IR key codes a learned remote may hold. Every static field here must be an int: the set of
 * accepted codes is read from all of them by reflection. AC_OFF is the power-off key of an air
 * conditioner; its other keys are 16-bit state codes (power, mode, temperature, fan) and are not
 * listed.
 */
public class IoTIrCode {
    public static final int AC_OFF = 0;

    public static final int POWER = 1;
    public static final int POWER_ON = 2;
    public static final int POWER_OFF = 3;

    public static final int NUM_0 = 10;
    public static final int NUM_1 = 11;
    public static final int NUM_2 = 12;
    public static final int NUM_3 = 13;
    public static final int NUM_4 = 14;
    public static final int NUM_5 = 15;
    public static final int NUM_6 = 16;
    public static final int NUM_7 = 17;
    public static final int NUM_8 = 18;
    public static final int NUM_9 = 19;

    public static final int VOLUME_UP = 20;
    public static final int VOLUME_DOWN = 21;
    public static final int MUTE = 22;
    public static final int CHANNEL_UP = 23;
    public static final int CHANNEL_DOWN = 24;

    public static final int UP = 30;
    public static final int DOWN = 31;
    public static final int LEFT = 32;
    public static final int RIGHT = 33;
    public static final int OK = 34;
    public static final int BACK = 35;
    public static final int HOME = 36;
    public static final int MENU = 37;
    public static final int INPUT = 38;
    public static final int INFO = 39;
    public static final int EXIT = 40;

    public static final int PLAY = 50;
    public static final int PAUSE = 51;
    public static final int STOP = 52;
    public static final int NEXT = 53;
    public static final int PREVIOUS = 54;

    public static final int FAN_SPEED = 60;
    public static final int FAN_SWING = 61;
    public static final int FAN_TIMER = 62;
    public static final int FAN_MODE = 63;
}
