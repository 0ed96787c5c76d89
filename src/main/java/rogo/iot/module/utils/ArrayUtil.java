package rogo.iot.module.utils;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** True when the array holds the value; a null array holds nothing. */
    public static boolean hasIntValue(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
