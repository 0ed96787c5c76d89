package rogo.iot.module.utils;

import java.nio.charset.StandardCharsets;

/**
 * Big-endian reader for the layout ByteBuilderUtil writes. One instance is reused through
 * init(). Reading past the end throws IndexOutOfBoundsException.
 */
public class ByteReaderUtil {
    private byte[] data = new byte[0];
    private int index;

    public ByteReaderUtil() {
    }

    /** Points the reader at new data and moves the cursor to its start. */
    public void init(byte[] data) {
        this.data = data != null ? data : new byte[0];
        this.index = 0;
    }

    public void skip(int count) {
        require(count);
        index += count;
    }

    public byte readByte() {
        require(1);
        return data[index++];
    }

    /** Unsigned big-endian short. */
    public int readShort() {
        require(2);
        int value = ByteUtil.getUShort(data[index], data[index + 1]);
        index += 2;
        return value;
    }

    public int readInt() {
        return ByteUtil.bytesToInt(readBytes(4));
    }

    /**
     * Reads a u16 byte length, then the string. Length 0 gives null, the form the builder writes
     * for a null string.
     *
     * @param utf8 UTF-8 when true, US-ASCII otherwise (the builder's flag)
     */
    public String readStringWithShortSize(boolean utf8) {
        byte[] bytes = readBytes(readShort());
        if (bytes.length == 0) {
            return null;
        }
        return new String(bytes, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
    }

    /** Reads a u16 byte length, then the bytes as lowercase hex. Length 0 gives null. */
    public String readHexWithShortSize() {
        byte[] bytes = readBytes(readShort());
        if (bytes.length == 0) {
            return null;
        }
        return ByteUtil.bytesToHex(bytes);
    }

    /** Reads a u16 count, then that many unsigned big-endian shorts. */
    public int[] readShortsWithShortSize() {
        int count = readShort();
        require(count * 2);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = readShort();
        }
        return values;
    }

    private byte[] readBytes(int count) {
        require(count);
        byte[] bytes = new byte[count];
        System.arraycopy(data, index, bytes, 0, count);
        index += count;
        return bytes;
    }

    private void require(int count) {
        if (count < 0 || index + count > data.length) {
            throw new IndexOutOfBoundsException("need " + count + " bytes at " + index + ", have " + (data.length - index));
        }
    }
}
