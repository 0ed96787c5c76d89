/*
 * Feeds raw BLE advertising records to ScanRecordFilter.parseFromBytes and checks service data
 * lookup by full 128-bit UUID. Each record element is a length byte, then a type byte and length
 * minus one data bytes.
 */
package rogo.iot.module.platform.ble.scan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ScanRecordFilterTest {
    private static final UUID MESH_PROV = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");

    @Test
    void findsSixteenBitServiceData() {
        byte[] record = {
                0x02, 0x01, 0x06,                       // flags
                0x03, 0x03, 0x27, 0x18,                 // complete 16-bit UUIDs: 0x1827
                0x05, 0x16, 0x27, 0x18, 0x0A, 0x0B,     // service data of 0x1827
                0x00, 0x00                              // padding
        };
        ScanRecordFilter filter = ScanRecordFilter.parseFromBytes(record);
        // The 16-bit id 0x1827, stored little-endian as 27 18, is found under MESH_PROV, the
        // Bluetooth base UUID with 1827 in its first group; only the bytes after the UUID come
        // back.
        assertArrayEquals(new byte[]{0x0A, 0x0B}, filter.getServiceData(MESH_PROV));
        assertNull(filter.getServiceData(UUID.randomUUID()));
    }

    @Test
    void truncatedRecordIsNotParsed() {
        // Length 5 promises four more bytes but only two follow, so parsing gives null instead of
        // a partial result.
        assertNull(ScanRecordFilter.parseFromBytes(new byte[]{0x05, 0x16, 0x27}));
    }
}
