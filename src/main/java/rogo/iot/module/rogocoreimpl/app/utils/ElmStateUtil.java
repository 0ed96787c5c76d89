/*
 * Decodes a packed IR air-conditioner state code into four integers, and keeps per-attribute value
 * arrays in an IoTElmStateBlock keyed by each array's first entry.
 */
package rogo.iot.module.rogocoreimpl.app.utils;

import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.utils.ByteUtil;

public class ElmStateUtil {
    public static int[] getIrAcState(int irStateCode) {
        int[] irAcState = new int[4];
        // Characters 0, 1–3, 4–7 and 8–10 of this string become power, mode, temperature and fan,
        // and characters 11–15 are never read.
        String irAcStateBinary = ByteUtil.getBinary(irStateCode, 16);
        String irPower = "" + irAcStateBinary.charAt(0);
        String irMode = "" + irAcStateBinary.charAt(1) + irAcStateBinary.charAt(2) + irAcStateBinary.charAt(3);
        String irTemp = "" + irAcStateBinary.charAt(4) + irAcStateBinary.charAt(5) + irAcStateBinary.charAt(6) + irAcStateBinary.charAt(7);
        String irFan = "" + irAcStateBinary.charAt(8) + irAcStateBinary.charAt(9) + irAcStateBinary.charAt(10);
        irAcState[0] = irPower.equals("1") ? 1 : 0;
        irAcState[1] = ByteUtil.getUShort(irMode);
        irAcState[2] = ByteUtil.getUShort(irTemp);
        irAcState[3] = ByteUtil.getUShort(irFan);
        return irAcState;
    }

    public static int[] updateBlock(IoTElmStateBlock elementStateBlock, int[] attrValue) {
        return updateBlock(elementStateBlock, attrValue, true);
    }

    public static int[] updateBlock(IoTElmStateBlock elementStateBlock, int[] attrValue, boolean isForceOn) {
        if (elementStateBlock != null) {
            // attrValue[0] is the key, so an empty array throws, and a later array with the same
            // first entry replaces the earlier one.
            elementStateBlock.getStatesNotNull().put(attrValue[0], attrValue);
            if (isForceOn) {
                // This runs after the store above, so when attrValue[0] is 1 the array just stored
                // is replaced by {1, 1}.
                elementStateBlock.getStates().put(1, new int[]{1, 1});
            }
            return attrValue;
        }
        return null;
    }

    public static int[] getBlock(IoTElmStateBlock elementStateBlock, int attrType) {
        // Unlike updateBlock, this does not check the block for null, so a null block throws
        // NullPointerException.
        return elementStateBlock.getStatesNotNull().get(attrType);
    }
}
