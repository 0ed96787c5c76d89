package rogo.iot.module.utils;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Puts the dashes back into a 32-character UUID hex string (8-4-4-4-12). Null gives null; a
     * string of any other length is returned unchanged.
     */
    public static String getUuidFromStringWithoutDash(String hex) {
        if (hex == null || hex.length() != 32) {
            return hex;
        }
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /**
     * The firmware code's big-endian bytes in decimal, joined by dots, without leading zero bytes
     * but with at least two parts: 0x0102 gives "1.2", 0x010203 gives "1.2.3", 0 gives "0.0". The
     * last part is the revision.
     */
    public static String getStringFirmVer(int fwCode) {
        byte[] bytes = ByteUtil.intToBytes(fwCode);
        int start = 0;
        while (start < bytes.length - 2 && bytes[start] == 0) {
            start++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < bytes.length; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(bytes[i] & 0xFF);
        }
        return sb.toString();
    }
}
