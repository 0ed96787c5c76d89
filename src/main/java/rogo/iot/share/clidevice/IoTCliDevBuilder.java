/*
 * Encodes command frames into byte arrays for a command-line device channel, each public method
 * producing one frame. All methods share one 256-byte ByteBuilderUtil guarded by a single lock
 * object, and each resets it first so bytes from an earlier frame never leak into the next. The
 * control and activation frames start with a command-type byte from IoTCliDevCmdType followed by
 * length-prefixed fields. IoTCliDevReader.decoderCli reads those fields back in the same order.
 */
package rogo.iot.share.clidevice;

import java.util.HashMap;
import java.util.HashSet;

import rogo.iot.module.utils.ByteBuilderUtil;

public class IoTCliDevBuilder {
    /**
     * Reused across calls and only touched inside synchronized (object), since concurrent builds
     * would interleave their bytes in the one buffer.
     */
    private ByteBuilderUtil byteBuilder;
    private Object object = new Object();

    public IoTCliDevBuilder() {
        byteBuilder = new ByteBuilderUtil(256);
    }

    public byte[] syncDeviceData(String smartId, String parentId, int[] attrsCommon, int[] attrsHwInfo, HashMap<Integer, Integer> mapEidDevType,
                                 HashMap<Integer, int[]> mapEidAttrValue, HashMap<Integer, HashSet<Integer>> mapEidGroups, byte[] content) {
        synchronized (object) {
            byteBuilder.reset();
            return byteBuilder.build();
        }
    }

    public byte[] buildCmdRequestCapacityControl(String smartId) {
        synchronized (object) {
            byteBuilder.reset();
            return byteBuilder.build();
        }
    }

    public byte[] buildCmdRequestActiveSmartId(String smartId) {
        synchronized (object) {
            byteBuilder.reset();
            byteBuilder.addByte(IoTCliDevCmdType.ACTIVE_SMART);
            // Frame layout is one command byte, then the smart id as hex with a short length
            // prefix.
            byteBuilder.addHexWithShortSize(smartId, true);
            return byteBuilder.build();
        }
    }

    public byte[] buildCmdRequestControl(String eid, int[] addrs, int[] values) {
        synchronized (object) {
            byteBuilder.reset();
            byteBuilder.addByte(IoTCliDevCmdType.CONTROL_DEVICE);
            byteBuilder.addHexWithShortSize(eid, true);
            // Addresses and values go as two separate short-size arrays, and the decoder expects
            // the address array first.
            byteBuilder.addShortArrayWithShortSize(addrs);
            byteBuilder.addShortArrayWithShortSize(values);
            return byteBuilder.build();
        }
    }

    public byte[] buildCmdRequestControlLocation(String locId, int[] addrs, int devType) {
        synchronized (object) {
            byteBuilder.reset();
            byteBuilder.addByte(IoTCliDevCmdType.CONTROL_LOCATION);
            byteBuilder.addHexWithShortSize(locId, true);
            byteBuilder.addShortArrayWithShortSize(addrs);
            // The device type trails the address list as a bare short with no length prefix, so it
            // must stay last to line up with the decoder's final readShort.
            byteBuilder.addShort(devType);
            return byteBuilder.build();
        }
    }

    public byte[] buildCmdRequestControlGroup(String grpId, int[] addrs, int devType) {
        synchronized (object) {
            byteBuilder.reset();
            byteBuilder.addByte(IoTCliDevCmdType.CONTROL_GROUP);
            byteBuilder.addHexWithShortSize(grpId, true);
            byteBuilder.addShortArrayWithShortSize(addrs);
            byteBuilder.addShort(devType);

            return byteBuilder.build();
        }
    }
}
