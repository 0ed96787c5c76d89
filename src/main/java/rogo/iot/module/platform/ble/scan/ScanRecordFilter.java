package rogo.iot.module.platform.ble.scan;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A BLE advertisement split into its AD structures (length, type, data); keeps the service data.
 */
public final class ScanRecordFilter {
    private static final int AD_SERVICE_DATA_16 = 0x16;
    private static final int AD_SERVICE_DATA_32 = 0x20;
    private static final int AD_SERVICE_DATA_128 = 0x21;
    /**
     * Bluetooth base UUID: 16- and 32-bit UUIDs stand for 0000xxxx-0000-1000-8000-00805F9B34FB.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB = 0x0000000000001000L;

    private final Map<UUID, byte[]> serviceData;

    private ScanRecordFilter(Map<UUID, byte[]> serviceData) {
        this.serviceData = serviceData;
    }

    /**
     * @return null when the bytes are not a well-formed advertisement
     */
    public static ScanRecordFilter parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        Map<UUID, byte[]> serviceData = new HashMap<>();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0) {
                // Zero padding after the last structure.
                break;
            }
            int start = index + 2;
            int end = index + 1 + length;
            if (end > scanRecord.length) {
                return null;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int uuidLength = type == AD_SERVICE_DATA_16 ? 2
                    : type == AD_SERVICE_DATA_32 ? 4
                    : type == AD_SERVICE_DATA_128 ? 16 : 0;
            if (uuidLength > 0) {
                if (end - start < uuidLength) {
                    return null;
                }
                UUID uuid = parseUuid(Arrays.copyOfRange(scanRecord, start, start + uuidLength));
                serviceData.put(uuid, Arrays.copyOfRange(scanRecord, start + uuidLength, end));
            }
            index = end;
        }
        return new ScanRecordFilter(serviceData);
    }

    /**
     * @param serviceUuid 16-bit UUIDs in their base-UUID form
     * @return the service data for that UUID, or null
     */
    public byte[] getServiceData(UUID serviceUuid) {
        return serviceData.get(serviceUuid);
    }

    /**
     * AD UUIDs are little-endian.
     */
    private static UUID parseUuid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length == 16) {
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new UUID(msb, lsb);
        }
        long shortUuid = bytes.length == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
        return new UUID(BASE_UUID_MSB | (shortUuid << 32), BASE_UUID_LSB);
    }
}
