/*
 * Reads raw BLE advertising bytes and pulls out service UUIDs, a product model string, a
 * direct-provisioning payload and the mesh node state. The bytes are a run of structures, each
 * made of a length byte, a type byte and length minus one data bytes. Every parser walks them by
 * jumping past the length byte plus length. getProductCodeForNewDevice combines the parsers: it
 * tries the advertised name, then the manufacturer data, and returns a model only when the node
 * advertises the unprovisioned mesh service.
 */
package rogo.iot.share.directcore.mesh.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.utils.ByteUtil;

/**
 * Filter to identify products from BLE advertising data
 * getProductModelByName identifies products by name
 * */
public class BrandProductBleFilter {

    private static final String TAG = "BrandProductBleFilter";

    /**
     * Built with the same helper that getProductModelByAdvertiseData applies to two advertised
     * bytes, so a match means those two bytes equal this pair in this order.
     */
    public static final int FPT_MANU_CODE = ByteUtil.getUShort((byte) 0, (byte) 1);
    public static final int RG_MANU_CODE = ByteUtil.getUShort((byte) 114, (byte) 0x67);
    public static final int RD_MANU_CODE = ByteUtil.getUShort((byte) 114, (byte) 0x68);

    /**
     * Kept as bytes because array elements are signed: an int 0xFF would never equal a byte read
     * from the data.
     */
    private static final byte BYTEFF = (byte) 0xFF;
    private static final byte BYTE72 = (byte) 0x72;
    private static final byte BYTE67 = (byte) 0x67;
    private static final byte BYTE68 = (byte) 0x68;

    /**
     * Collects 16-bit and 128-bit service UUIDs from every UUID-list structure and skips all other
     * structures; an empty list comes back when none are present.
     */
    public static ArrayList<UUID> getServiceUuids(byte[] scanRecord) {
        byte[] advertisedData = Arrays.copyOf(scanRecord, scanRecord.length);
        ArrayList<UUID> uuids = new ArrayList<UUID>();

        int offset = 0;
        // At least three bytes must remain, so a trailing fragment shorter than a length, a type
        // and one data byte is ignored.
        while (offset < (advertisedData.length - 2)) {
            // Length
            int len = advertisedData[offset++] & 0xFF;
            // A zero length carries no structure, so parsing ends at the first one.
            if (len == 0) {
                break;
            }

            // Type
            int type = advertisedData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so a data pair remains while len > 1. Each
                    // pair is little-endian: bytes 0F 18 give 0x180F, which expands to the
                    // Bluetooth base UUID 0000180f-0000-1000-8000-00805f9b34fb.
                    while (len > 1 && offset + 1 < advertisedData.length) {
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        uuid16 |= ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer
                                    .wrap(advertisedData, offset++, 16)
                                    .order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            // With little-endian order the first long read is the low half and the
                            // second is the high half, so the second one goes in the UUID's
                            // most-significant argument.
                            uuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            // A list cut short by the end of the array is logged, and parsing goes
                            // on instead of failing.
                            ILogR.E("BlueToothDeviceFilter.parseUUID", e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                case 0xFF:
                    break;
                default:
                    // The type byte has already been consumed and is counted in len, so len - 1
                    // skips exactly the data bytes.
                    offset += len - 1;
                    break;
            }
        }
        return uuids;
    }

    /**
     * Check device's information is eligible to provision or not
     * @param bluetoothName name of the device from advertising
     * @param advertisementData advertising data from the device
     * @return if the device has correct information to provision, return product model in HEX format
     *          to proceed to next steps. Otherwise, don't continue and return null value
     * */
    public static String getProductCodeForNewDevice(String bluetoothName, byte[] advertisementData) {
        // A model found by name takes priority, and the advertising bytes are parsed only when the
        // name matches nothing.
        String ioTProductId = getProductModelByName(bluetoothName);
        if(ioTProductId == null) {
            // This scan indexes the array directly, so the advertising data must be non-null
            // whenever the name gives no match.
            ioTProductId = getProductModelByAdvertiseData(advertisementData);
        }
        if (ioTProductId != null) {
            IoTBleDevice.IoTBleType bleType = getNodeType(advertisementData);
            // A known model whose node is already provisioned, or is plain BLE, still yields null.
            if (bleType == IoTBleDevice.IoTBleType.UnprovisionNode) {
                return ioTProductId;
            }
        }
        return null;
    }

    /**
     * get the product model which is filtered by device's name
     * **/
    public static String getProductModelByName(String nameBle) {
        // Matching is exact and case-sensitive. Several advertised names share one model, and some
        // names map to themselves.
        if (nameBle == null) {
            return null;
        }
        if (nameBle.equals("RGWLSW0302010001")) {
            return "RGWLSW0302010001";
        } else if (nameBle.equals("DQ SCU01SM 35 V02")) {
            return "DQLTBMTL01040101";
        } else {
            // For example, "DQ LRD04 05727 V02" returns "DQLTBMDL01070101", and any unlisted name
            // falls to the default and returns null.
            switch (nameBle) {
                case "DQ LRD04 05727 V02":
                case "Apollo 03070601":
                case "APOLLO 03070603":
                case "Apollo 03070602":
                    return "DQLTBMDL01070101";
                case "Apollo 020C0601":
                case "Apollo 00070602":
                case "APOLLO 00070603":
                case "HueBulb":
                    return "DQLTBMBU01050101";
                case "RGRDSWBM040001WH":
                case "RGRD SWBM040001WH-03042020":
                    return "RGRDSWBM040001WH";
                case "RGRDSWBM030001WH":
                    return "RGRDSWBM030001WH";
                case "RGRDSWBM020001WH":
                    return "RGRDSWBM020001WH";
                case "RGRDSWBM010001WH":
                    return "RGRDSWBM010001WH";
                case "RGWLIR63010001":
                    return "RGWLIR63010001";
                case "RGWLAC60010001":
                    return "RGWLAC60010001";
                case "T&H Sensor v1.5 FB0E":
                    return "RGBMTH1E010100";
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Returns the data of the first manufacturer structure whose company bytes are FF FF and whose
     * length is 16 or 18. Returns null when no such structure exists.
     */
    public static byte[] getWileDirectProvData(byte[] advertiseData) {
        for (int index = 0; index < (advertiseData.length - 1); ) {
            int lenghtBlock = advertiseData[index] & 0xFF;
            byte blockTypeByte = advertiseData[index + 1];
            switch (blockTypeByte) {
                case BleBeaconConfig.TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // The second test keeps the structure's last byte, at index + lenghtBlock,
                    // inside the array before copying.
                    if ((lenghtBlock == 16 || lenghtBlock == 18)
                            && index + lenghtBlock < advertiseData.length) {
                        byte firsHByte = advertiseData[index + 2];// company id
                        byte secondHByte = advertiseData[index + 3];
                        if (firsHByte == BYTEFF && secondHByte == BYTEFF) {
                            // Data starts after the length, type and two company bytes. With
                            // lenghtBlock 16 it copies index+4 through index+16, which is 13
                            // bytes, or 16 - 3.
                            int dataLength = lenghtBlock - 3;
                            byte[] wileDirectProvData = new byte[dataLength];
                            int idx = 0;
                            for (int i = 4; i <= lenghtBlock; i++, idx++) {
                                wileDirectProvData[idx] = advertiseData[index + i];
                            }
                            return wileDirectProvData;
                        }
                    }
                // A manufacturer structure that fails the checks falls through here, and the walk
                // goes on.
                default:
                    break;
            }
            // A zero length byte still advances index by one, so the loop always makes progress.
            index += (lenghtBlock + 1);
        }
        return null;
    }

    /**
     * Builds a model string from the first manufacturer structure it can decode, in one of two
     * layouts chosen by the company bytes: 11 02 or FF FF. Returns null when no structure yields
     * one.
     */
    public static String getProductModelByAdvertiseData(byte[] advertiseData) {
        String ioTProductId;
        for (int index = 0; index < (advertiseData.length - 1); ) {
            int lenghtBlock = advertiseData[index] & 0xFF;
            byte blockTypeByte = advertiseData[index + 1];
            // Reset for each structure so that only a value decoded from the current one stops the
            // walk.
            ioTProductId = null;

            switch (blockTypeByte) {
                case BleBeaconConfig.TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // This only bounds the two company bytes; reads further into an 11 02
                    // structure can run past the array and are handled by the catch below.
                    if(lenghtBlock > 3 && index + 3 < advertiseData.length) {
                        byte firsHByte = advertiseData[index + 2];// company id
                        byte secondHByte = advertiseData[index + 3];

                        if (firsHByte == 0x11 && secondHByte == 0x02) {
                            try {
                                // idx is the offset of the device-type byte, and the two bytes
                                // before it hold the manufacturer code. With lenghtBlock 20, the
                                // code sits at index+13 and index+14 and the type byte at
                                // index+15.
                                int idx = ((lenghtBlock - 5));
                                byte b11 = advertiseData[index + idx - 2];
                                byte b12 = advertiseData[index + idx - 1];

                                int manuCode = ByteUtil.getUShort(b11, b12);
                                StringBuilder sb = null;
                                if (manuCode == FPT_MANU_CODE || manuCode == RD_MANU_CODE) {
                                    // The device-type byte picks a six-letter prefix. Value 0x1E
                                    // gives the same prefix here as in the RG table below.
                                    switch (advertiseData[index + idx]) {
                                        case 0x13:
                                            sb = new StringBuilder("RDMTBM");
                                            break;
                                        case 0x03:
                                            sb = new StringBuilder("RDSWBM");
                                            break;
                                        case 0x04:
                                            sb = new StringBuilder("RDPLBM");
                                            break;
                                        case 0x02:
                                            sb = new StringBuilder("RDLTBM");
                                            break;
                                        case 0x0C:
                                            sb = new StringBuilder("RDRPBM");
                                            break;
                                        case 0x15:
                                            sb = new StringBuilder("RDSSBM");
                                            break;
                                        case 0x1f:
                                            sb = new StringBuilder("RDDSBM");
                                            break;
                                        case 0x20:
                                            sb = new StringBuilder("RDSMBM");
                                            break;
                                        case 0x21:
                                            sb = new StringBuilder("RDMLBM");
                                            break;
                                        case 0x1E:
                                            sb = new StringBuilder("RGBMTH");
                                            break;
                                    }
                                }
                                if (manuCode == RG_MANU_CODE) {
                                    switch (advertiseData[index + idx]) {
                                        case 0x1e:
                                            sb = new StringBuilder("RGBMTH");
                                            break;
                                        case 0x25:
                                            sb = new StringBuilder("RGBMSD");
                                            // Shortening the block drops its last byte from the
                                            // hex suffix appended below.
                                            lenghtBlock--;
                                            break;
                                    }
                                }

                                if (sb != null) {
                                    // Appends the type byte and the bytes after it up to the one
                                    // before the structure's last byte. With lenghtBlock 20 that
                                    // is index+15 to index+19, so a 6-letter prefix plus 10 hex
                                    // characters.
                                    for (int i = idx; i < lenghtBlock; i++) {
                                        sb.append(String.format("%02X", advertiseData[index + i]));
                                    }
                                } else {
                                    // When no prefix is known, the last eight bytes of the
                                    // structure, index+lenghtBlock-7 through index+lenghtBlock,
                                    // become 16 hex characters with no prefix.
                                    idx = lenghtBlock - 7;
                                    sb = new StringBuilder("");
                                    for (int i = idx; i <= lenghtBlock; i++) {
                                        sb.append(String.format("%02X", advertiseData[index + i]));
                                    }
                                }

                                ioTProductId = sb.toString();

                            } catch (Exception ex) {
                                ILogR.E(TAG, "model:", ex);
                            }
                        } else if (firsHByte == BYTEFF && secondHByte == BYTEFF
                                && index + lenghtBlock < advertiseData.length) {
                            // In a 13-byte FF FF structure, bytes index+4 and index+5 must be 72
                            // 67. The eight bytes after them, index+6 through index+13, are then
                            // returned at once as 16 hex characters.
                            if (lenghtBlock == 13) {
                                int offset = 4;
                                byte companyId1 = advertiseData[index + offset];
                                offset++;
                                byte companyId2 = advertiseData[index + offset];
                                offset++;
                                if ( companyId1 == BYTE72 && companyId2 == BYTE67) {
                                    String identifier = "";
                                    for (int i = 0; i < 8; i++) {
                                        identifier += String.format("%02X", advertiseData[index + offset]);
                                        offset++;
                                    }
                                    return identifier;
                                }
                            } else if(lenghtBlock == 19) {
                                int offset = 4;
                                byte companyId1 = advertiseData[index + offset];
                                offset++;
                                byte companyId2 = advertiseData[index + offset];
                                offset++;
                                if ( companyId1 == BYTE72 && companyId2 == BYTE68) {
                                    // no identifier is extracted for this format
                                }
                            }

                        }
                    }

                // Manufacturer structures fall through here whether or not they produced a value.
                default:
                    break;
            }

            // The first structure that yields a model wins, and later structures are not read.
            if (ioTProductId != null) {
                return ioTProductId;
            }
            index += (lenghtBlock + 1);
        }
        return null;
    }


    /**
     * Check device type of byte data
     * @param advertiseData: have 3 type
     *                       IoTBleType.UnprovisionNode
     *                       IoTBleType.ProvisionnedNode
     *                       IoTBleType.Ble : without 2 above types but data is existed
     * @return type of bytes data
     * */
    public static IoTBleDevice.IoTBleType getNodeType(byte[] advertiseData) {
        // Null data counts as plain BLE rather than raising an error.
        if(advertiseData == null)
            return IoTBleDevice.IoTBleType.Ble;
        for (int index = 0; index < (advertiseData.length - 1); ) {
            byte blockTypeByte = advertiseData[index + 1];
            switch (blockTypeByte) {
                // The first two data bytes are a little-endian 16-bit UUID, so 27 18 reads as
                // 0x1827 and 28 18 as 0x1828.
                case BleBeaconConfig.TYPE_SERVICE_DATA:
                    // 0x1827 is the mesh provisioning service uuid
                    // 0x1828 is the mesh proxy service uuid
                    if (index + 3 < advertiseData.length) {
                        if (advertiseData[index + 2] == 0x27 && advertiseData[index + 3] == 0x18) {
                            return IoTBleDevice.IoTBleType.UnprovisionNode;
                        }
                        if (advertiseData[index + 2] == 0x28 && advertiseData[index + 3] == 0x18) {
                            return IoTBleDevice.IoTBleType.ProvisionnedNode;
                        }
                    }
                    // Only the first service-data structure is judged; any later one is never
                    // reached.
                    return IoTBleDevice.IoTBleType.Ble;
                default:
                    // Steps past the length byte and lenghtBlock further bytes to reach the next
                    // structure's length.
                    int lenghtBlock = (advertiseData[index] & 0xFF) + 1;
                    index += (lenghtBlock);
            }
        }
        return IoTBleDevice.IoTBleType.Ble;
    }

}
