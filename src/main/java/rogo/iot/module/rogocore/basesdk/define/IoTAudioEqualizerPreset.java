package rogo.iot.module.rogocore.basesdk.define;

/**
 * Preset ids 0 to 10. getPresetValue maps each id to a five-band array of band values.
 */
public class IoTAudioEqualizerPreset {
    /**
     * Custom Equalizer configuration.
     */
    public static final int CUSTOM = 0;

    /**
     * Normal Equalizer configuration.
     */
    public static final int NORMAL = 1;

    /**
     * Classical music genre Equalizer configuration.
     */
    public static final int CLASSICAL = 2;

    /**
     * Dance music genre Equalizer configuration.
     */
    public static final int DANCE = 3;

    /**
     * Flat Equalizer configuration.
     */
    public static final int FLAT = 4;

    /**
     * Folk music genre Equalizer configuration.
     */
    public static final int FOLK = 5;

    /**
     * Heavy metal music genre Equalizer configuration.
     */
    public static final int HEAVYMETAL = 6;

    /**
     * Hip-Hop music genre Equalizer configuration.
     */
    public static final int HIPHOP = 7;

    /**
     * Jazz music genre Equalizer configuration.
     */
    public static final int JAZZ = 8;

    /**
     * Pop music genre Equalizer configuration.
     */
    public static final int POP = 9;

    /**
     * Rock music genre Equalizer configuration.
     */
    public static final int ROCK = 10;

    // Band values for each preset
    private final static int[] CUSTOM_VAL = {300, 0, 0, 0, 300};
    /**
     * Holds the same values as CUSTOM_VAL, so CUSTOM and NORMAL yield equal bands.
     */
    private final static int[] NORMAL_VAL = {300, 0, 0, 0, 300};
    private final static int[] CLASSICAL_VAL = {500, 300, -200, 400, 400};
    private final static int[] DANCE_VAL = {600, 0, 200, 400, 100};
    private final static int[] FLAT_VAL = {0, 0, 0, 0, 0};
    private final static int[] FOLK_VAL = {300, 0, 0, 200, 100};
    private final static int[] HEAVYMETAL_VAL = {400, 100, 900, 300, 0};
    private final static int[] HIPHOP_VAL = {500, 300, 0, 100, 300};
    private final static int[] JAZZ_VAL = {400, 200, -200, 200, 500};
    private final static int[] POP_VAL = {-100, 200, 500, 100, -200};
    private final static int[] ROCK_VAL = {500, 300, -100, 300, 500};

    /**
     * Returns the shared static array itself rather than a copy. A caller that writes into it
     * changes that preset for every later caller.
     */
    public static int[] getPresetValue(int presetType) {
        switch (presetType) {
            case CUSTOM:
                return CUSTOM_VAL;
            case NORMAL:
                return NORMAL_VAL;
            case CLASSICAL:
                return CLASSICAL_VAL;
            case DANCE:
                return DANCE_VAL;
            case FLAT:
                return FLAT_VAL;
            case FOLK:
                return FOLK_VAL;
            case HEAVYMETAL:
                return HEAVYMETAL_VAL;
            case HIPHOP:
                return HIPHOP_VAL;
            case JAZZ:
                return JAZZ_VAL;
            case POP:
                return POP_VAL;
            case ROCK:
                return ROCK_VAL;
            // Any id outside 0 to 10 gets the NORMAL bands instead of an error.
            default:
                return NORMAL_VAL;
        }
    }
}
