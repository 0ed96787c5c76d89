package rogo.iot.module.utils;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Byte helpers. Every multi-byte value is big-endian: the most significant byte comes first, and
 * B0 of a short is its high byte.
 */
public final class ByteUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ByteUtil() {
    }

    /** Two lowercase hex characters per byte; null gives null. */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Inverse of bytesToHex, case-insensitive. Null, odd-length or non-hex input gives null. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || (hex.length() & 1) != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    public static String byteToHex(byte b) {
        return "" + HEX[(b >> 4) & 0x0F] + HEX[b & 0x0F];
    }

    /** Four lowercase hex characters of the low 16 bits, e.g. 1 gives "0001". */
    public static String getShortHex(int value) {
        return byteToHex(getUShortB0(value)) + byteToHex(getUShortB1(value));
    }

    public static int getUShort(byte b0, byte b1) {
        return ((b0 & 0xFF) << 8) | (b1 & 0xFF);
    }

    /** Same as getUShort(bytes[0], bytes[1]); null or fewer than 2 bytes gives 0. */
    public static int getUShort(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return 0;
        }
        return getUShort(bytes[0], bytes[1]);
    }

    /** Parses a string of '0'/'1' characters, e.g. "101" gives 5. */
    public static int getUShort(String binary) {
        return Integer.parseInt(binary, 2);
    }

    /** High byte of a short. */
    public static byte getUShortB0(int value) {
        return (byte) (value >> 8);
    }

    /** Low byte of a short. */
    public static byte getUShortB1(int value) {
        return (byte) value;
    }

    public static byte getUByte(int value) {
        return (byte) (value & 0xFF);
    }

    public static int getUByte2Int(byte b) {
        return b & 0xFF;
    }

    /** Eight '0'/'1' characters, most significant bit first. */
    public static String getBinary(byte b) {
        return getBinary(b & 0xFF, 8);
    }

    /** The low {@code bits} bits of value as '0'/'1' characters, most significant first. */
    public static String getBinary(int value, int bits) {
        StringBuilder sb = new StringBuilder(bits);
        for (int i = bits - 1; i >= 0; i--) {
            sb.append(((value >>> i) & 1) == 1 ? '1' : '0');
        }
        return sb.toString();
    }

    public static int combineShortToInt(int high, int low) {
        return (high << 16) | (low & 0xFFFF);
    }

    /** Inverse of combineShortToInt: {high short, low short}. */
    public static int[] intToShort(int value) {
        return new int[]{(value >>> 16) & 0xFFFF, value & 0xFFFF};
    }

    /** Big-endian int of up to the first 4 bytes; null gives 0. */
    public static int bytesToInt(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** Big-endian long of up to the first 8 bytes; null gives 0. */
    public static long bytesToULong(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        long value = 0;
        for (int i = 0; i < bytes.length && i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xFFL);
        }
        return value;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    public static byte[] shortToBytes(int value) {
        return new byte[]{getUShortB0(value), getUShortB1(value)};
    }

    /** Two big-endian bytes per value. */
    public static byte[] shortToBytes(int[] values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i * 2] = getUShortB0(values[i]);
            bytes[i * 2 + 1] = getUShortB1(values[i]);
        }
        return bytes;
    }

    /**
     * Packs bytes into unsigned big-endian shorts, two bytes per value. An odd trailing byte
     * becomes the high byte of the last value. Inverse of shortToBytes(int[]).
     */
    public static int[] bytesToShortArrays(byte[] bytes) {
        int[] values = new int[(bytes.length + 1) / 2];
        for (int i = 0; i < values.length; i++) {
            byte lo = (i * 2 + 1 < bytes.length) ? bytes[i * 2 + 1] : 0;
            values[i] = getUShort(bytes[i * 2], lo);
        }
        return values;
    }

    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Sum of the bytes modulo 256; null gives 0. */
    public static byte getCheckSum(byte[] bytes) {
        int sum = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                sum += b;
            }
        }
        return (byte) sum;
    }

    /** The 16 bytes of a UUID: most significant long, then least significant long. */
    public static byte[] asBytes(UUID uuid) {
        byte[] bytes = new byte[16];
        System.arraycopy(longToBytes(uuid.getMostSignificantBits()), 0, bytes, 0, 8);
        System.arraycopy(longToBytes(uuid.getLeastSignificantBits()), 0, bytes, 8, 8);
        return bytes;
    }
}
