package rogo.iot.module.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable big-endian byte writer, reused between frames through reset(). ByteReaderUtil reads
 * back what it writes: sized fields are a u16 length (or count) followed by the data.
 */
public class ByteBuilderUtil {
    private byte[] buffer;
    private int length;

    public ByteBuilderUtil(int initialCapacity) {
        buffer = new byte[Math.max(initialCapacity, 16)];
    }

    public void reset() {
        length = 0;
    }

    /** A copy of the bytes written since the last reset. */
    public byte[] build() {
        return Arrays.copyOf(buffer, length);
    }

    public void addByte(byte value) {
        ensure(1);
        buffer[length++] = value;
    }

    public void addShort(int value) {
        ensure(2);
        buffer[length++] = ByteUtil.getUShortB0(value);
        buffer[length++] = ByteUtil.getUShortB1(value);
    }

    public void addInt(int value) {
        addBytes(ByteUtil.intToBytes(value));
    }

    /**
     * Writes the u16 byte length of the string, then its bytes.
     *
     * @param utf8      UTF-8 when true, US-ASCII otherwise
     * @param allowNull when true a null string is written as length 0, otherwise it is rejected
     */
    public void addStringWithShortSize(String value, boolean utf8, boolean allowNull) {
        if (value == null) {
            checkNull(allowNull);
            addShort(0);
            return;
        }
        byte[] bytes = value.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
        addSized(bytes);
    }

    /**
     * Writes the u16 byte length of the hex value, then its bytes. Dashes are dropped first, so
     * UUID-form ids are accepted.
     *
     * @param allowNull when true a null value is written as length 0, otherwise it is rejected
     */
    public void addHexWithShortSize(String hex, boolean allowNull) {
        if (hex == null) {
            checkNull(allowNull);
            addShort(0);
            return;
        }
        byte[] bytes = ByteUtil.hexToBytes(hex.replace("-", ""));
        if (bytes == null) {
            throw new IllegalArgumentException("not a hex value: " + hex);
        }
        addSized(bytes);
    }

    /** Writes the u16 count of values, then each value as a big-endian short. Null is count 0. */
    public void addShortArrayWithShortSize(int[] values) {
        if (values == null) {
            addShort(0);
            return;
        }
        addShort(values.length);
        for (int value : values) {
            addShort(value);
        }
    }

    private void addSized(byte[] bytes) {
        if (bytes.length > 0xFFFF) {
            throw new IllegalArgumentException("field longer than 65535 bytes");
        }
        addShort(bytes.length);
        addBytes(bytes);
    }

    private void addBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, length, bytes.length);
        length += bytes.length;
    }

    private static void checkNull(boolean allowNull) {
        if (!allowNull) {
            throw new IllegalArgumentException("null value not allowed");
        }
    }

    private void ensure(int extra) {
        if (length + extra > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + extra));
        }
    }
}
