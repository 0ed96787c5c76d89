/*
 * Produces and checks per-node codes tied to a unicast address. generalSecureKey draws random
 * numbers until a modulo chain over them reproduces the address. generateRogoSecureKey hides the
 * address bytes, masked with one network-key byte, among random bytes of an 8-byte code, and
 * isKeyValid decodes that code back to the address. One shared SecureRandom supplies the random
 * draws.
 */
package rogo.iot.share.directcore.mesh.utils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.utils.ByteUtil;

public class MeshRogoUtils {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Each draw builds on the last: secureCode[3] comes from [255+unicast, 15000), secureCode[2]
     * from [255+2*period0, 32000), and secureCode[1] from [255+2*period1, 65532). Each stays below
     * 65536, so it fits an unsigned 16-bit value.
     */
    public static byte[] generalSecureKey(int unicast) {
        int[] secureCode = new int[]{0x0000, 0x0000, 0x0000, 0x0000};
        int[] period = new int[]{0x0000, 0x0000};
        do {
            secureCode[3] = randomNumber(0x00ff + unicast, 15000);
            period[0] = secureCode[3] - unicast;

            secureCode[2] = randomNumber(0x00ff + period[0] * 2, 32000);
            period[1] = secureCode[2] - period[0];

            secureCode[1] = randomNumber(period[1] * 2 + 0X00ff, 65532);
            secureCode[0] = secureCode[1] - period[1];
            ILogR.D("generalSecureKey: ", Arrays.toString(secureCode));
        } while (!isValidSecureCode(unicast, secureCode));
        return ByteUtil.shortToBytes(secureCode);
    }

    /**
     * Each step takes the larger value modulo the smaller. For {1000, 1300, 700, 410}: 1300 % 1000
     * = 300, then 700 % 300 = 100, then 410 % 100 = 10, which is valid only for unicast 10.
     */
    private static boolean isValidSecureCode(int unicast, int[] secureCode) {
        int cal0 = 0;
        if (secureCode[0] > secureCode[1]) {
            cal0 = secureCode[0] % secureCode[1];
        } else {
            cal0 = secureCode[1] % secureCode[0];
        }
        if (cal0 > secureCode[2]) {
            cal0 = cal0 % secureCode[2];
        } else {
            cal0 = secureCode[2] % cal0;
        }
        if (cal0 > secureCode[3]) {
            cal0 = cal0 % secureCode[3];
        } else {
            cal0 = secureCode[3] % cal0;
        }

        ILogR.D("MeshRogoUtils:isValidSecureCode", cal0, unicast);
        if (cal0 == unicast) {
            return true;
        }
        return false;
    }

    /**
     * Truncates a uniform double, so for from < to the result lies in [from, to).
     */
    private static int randomNumber(int from, int to) {
        return (int) (SECURE_RANDOM.nextDouble() * (to - from) + from);
    }

    /**
     * In-place Fisher–Yates shuffle of the first n elements; n must not exceed arr.length.
     */
    public static void arrayShuffle(byte[] arr, int n) {
        Random rand = new SecureRandom();
        for (int i = n - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            byte temp = arr[i];
            arr[i] = arr[j];
            arr[j] = temp;
        }
    }

    /**
     * Puts the values 0 to 7 in a random order, then uses where 0, 1, 2 and 3 landed as slots for
     * a header, the low and high unicast bytes, and a check byte. The other slots get random
     * bytes.
     */
    public static byte[] generateRogoSecureKey(byte[] networkKey, int unicast) {
        byte[] ucastBytes = ByteUtil.shortToBytes(unicast);
        byte[] secureCode = new byte[8];

        byte[] byteMask = new byte[8];
        byte pos0 = 0, pos1 = 0, pos2 = 0, pos3 = 0;
        int networkKeyXorVal = 0;

        for (int i = 0; i < byteMask.length; i++) {
            byteMask[i] = (byte) i;
        }

        arrayShuffle(byteMask, byteMask.length);
        System.out.println("generateRogoSecureKey " + byteMask);

        // Sums the key bytes and keeps the low three bits, giving an index from 0 to 7 that picks
        // the key byte used to mask both unicast bytes.
        for (byte b : networkKey) {
            networkKeyXorVal += b;
        }
        networkKeyXorVal = networkKeyXorVal & 7;

        ucastBytes[0] ^= networkKey[networkKeyXorVal];
        ucastBytes[1] ^= networkKey[networkKeyXorVal];

        for (int i = 0; i < byteMask.length; i++) {
            switch (byteMask[i]) {
                case 0:
                    pos0 = (byte) i;
                    break;
                case 1:
                    pos1 = (byte) i;
                    break;
                case 2:
                    pos2 = (byte) i;
                    break;
                case 3:
                    pos3 = (byte) i;
                    // The check slot is zeroed so that it adds nothing to the XOR taken before it
                    // is set.
                    byteMask[i] = (byte) 0;
                    break;
                default:
                    byteMask[i] = (byte) ((randomNumber(0, Integer.MAX_VALUE) % 256));
                    break;
            }
        }

        // Each slot index is below 8, so the high nibble stores the slot of the first unicast byte
        // and the low nibble the slot of the second.
        byteMask[pos0] = (byte) (pos2 << 4 | pos1);
        //Calculate hight byte of unicast
        byteMask[pos2] = (byte) (ucastBytes[0] ^ byteMask[pos0]);
        //Calculate low byte of unicast
        byteMask[pos1] = (byte) (ucastBytes[1] ^ byteMask[pos0]);

        int xor = 0;
        for (byte v : byteMask) {
            xor ^= v;
        }
        // Setting this slot to the XOR of the others, XORed with pos0, makes all eight bytes XOR
        // to pos0, the header's slot. This is how isKeyValid finds the header.
        byteMask[pos3] = (byte) (xor ^ pos0);

        for (int i = 0; i < byteMask.length; i++) {
            int idx = byteMask[i] & 0xFF;
            secureCode[i] = (byte) idx;
        }

        return secureCode;
    }

    /**
     * Reverses generateRogoSecureKey when netKey has 16 bytes: the XOR of the code gives the
     * header slot, and the header's nibbles point at the two masked unicast bytes.
     */
    public static boolean isKeyValid(int boardcast, byte[] secureCode, byte[] netKey) {
        int xorCode = 0, xorNetKeyXorVal = 0;
        for (int i = 0; i < 8; i++) {
            xorCode ^= secureCode[i];
        }
        if (xorCode < 0 || xorCode > 7) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            xorNetKeyXorVal += netKey[i];
        }

        xorNetKeyXorVal &= 7;

        // XORing the header with the key byte and then with a masked slot cancels both masks. This
        // leaves the first unicast byte as the high half of the rebuilt value and the second as
        // the low half.
        int addrHBEncrypt = netKey[xorNetKeyXorVal] ^ secureCode[xorCode];
        int addrLBEncrypt = (((addrHBEncrypt ^ secureCode[(secureCode[xorCode] & 0xf0) >> 4]) & 0xff) << 8) |
                ((addrHBEncrypt ^ secureCode[secureCode[xorCode] & 0x0f]) & 0xff);

        if (addrLBEncrypt == boardcast)
            return true;
        else
            return false;
    }

}
