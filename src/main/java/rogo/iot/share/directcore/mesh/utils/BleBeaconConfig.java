/*
 * Holds the one-byte codes of Bluetooth LE advertising data types, which the parsers compare with
 * the type byte that follows each structure's length byte.
 */
package rogo.iot.share.directcore.mesh.utils;

public class BleBeaconConfig {

    public static final byte TYPE_FLAG = 0x01;
    public static final byte TYPE_COMPLETE_16BIT_SERVICE_UUID = 0x03;
    public static final byte TYPE_SHORT_LOCAL_NAME = 0x08;
    public static final byte TYPE_COMPLETE_LOCAL_NAME = 0x09;
    public static final byte TYPE_SERVICE_DATA = 0x16;
    /**
     * Cast to byte so that it equals a type byte read from a byte array, where 0xFF is stored as
     * -1.
     */
    public static final byte TYPE_MANUFACTURER_SPECIFIC_DATA = (byte) 0xFF;

    public byte[] getBlockData(int indexBlock, byte[] advertiseData) {
        return null;
    }

}
