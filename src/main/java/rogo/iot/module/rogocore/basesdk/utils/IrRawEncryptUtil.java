/*
 * Packs raw IR timing sequences into compact hex strings. encryptType1 replaces each timing with
 * its position in the shared list of distinct timings and writes each position in a fixed number
 * of bits set by getBitSize and getBinary. It pads each command's bit string to whole bytes and
 * turns each byte into two hex digits through binaryToHex, decimalToHex and toHexChar. Byte runs
 * that match across every command are then moved into one header stored under key 65534. Each
 * command keeps only its bytes outside those runs, prefixed by its timing count and full byte
 * length.
 */
package rogo.iot.module.rogocore.basesdk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rogo.iot.module.utils.ByteUtil;

public class IrRawEncryptUtil {

    /**
     * Encodes raw IR timings as indexes into the list of distinct numbers, packs them into bytes
     * and factors out byte ranges shared by all commands into a common header (key 65534).
     */
    public static HashMap<Integer, String> encryptType1(HashMap<Integer, int[]> dataRawNumber, ArrayList<Integer> numberExists) {
        //Bit size
        HashMap<Integer, byte[]> dataRawByteIndex = new HashMap<Integer, byte[]>();
        // Every index must fit in bitSize bits; for example 5 distinct timings give 3 bits, so
        // indexes 0 to 4 are written 000 to 100.
        int bitSize = getBitSize(numberExists.size());
        // Maps each index to its fixed-width bit string; the same map is cleared later and reused
        // to hold the result.
        HashMap<Integer, String> mapTemp = new HashMap<>();
        for (int index = 0; index < numberExists.size(); index++) {
            // Number to Binary (len = bitSize)
            String binary = getBinary(Integer.toBinaryString(index), bitSize);
            mapTemp.put(index, binary);
        }
        // Tracks the shortest packed command so that the column comparison below never reads past
        // any array.
        int minLenght = 999999;
        for (Map.Entry<Integer, int[]> entry : dataRawNumber.entrySet()) {
            String binary = "";
            // Number to index then to binary
            for (int number : entry.getValue()) {
                // Precondition: every timing must appear in numberExists, since indexOf gives -1
                // for an absent value and -1 has no entry in mapTemp.
                int index = numberExists.indexOf(number);
                binary = binary + mapTemp.get(index);
            }
            //Check len
            int mod = binary.length() % 8;
            if (mod > 0) {
                // Pad to a full byte with 1 bits
                int needAddtionBit = 8 - mod;
                for (int index = 0; index < needAddtionBit; index++) {
                    binary = binary + "1";
                }
            }
            //Binary to HEX per 8 bit
            String hexCmd = "";
            // The lookbehind splits after every 8 characters, so after padding each chunk is a
            // full byte; here 00000110 and 01111111 give 06 and 7F.
            String[] chunks = binary.split("(?<=\\G.{8})");
            for (String chunk : chunks) {
                hexCmd = hexCmd + binaryToHex(chunk);
            }
            // String -> byte[]
            byte[] byteIndexs = ByteUtil.hexToBytes(hexCmd);
            if (minLenght > byteIndexs.length) {
                minLenght = byteIndexs.length;
            }
            dataRawByteIndex.put(entry.getKey(), ByteUtil.hexToBytes(hexCmd));
        }
        // Holds, for each byte position, the byte of the first command visited; each later command
        // is checked against it.
        HashMap<Integer, Byte> compareMap = new HashMap<Integer, Byte>();
        ArrayList<int[]> bestIndexs = new ArrayList<int[]>();
        int bestIdxStart = -1;
        int bestIdxEnd = -1;
        // Finds consecutive positions that are identical in every command, for example 06 7F 11 22
        // 33 and 06 7F 11 22 44 match at 0 to 3. A run is kept only if its end minus its start
        // exceeds 1, which means at least three bytes, and it is recorded when a differing
        // position closes it.
        for (int index = 0; index < minLenght; index++) {
            boolean isSameAll = true;
            for (Map.Entry<Integer, byte[]> entry : dataRawByteIndex.entrySet()) {
                if (!compareMap.containsKey(index)) {
                    compareMap.put(index, entry.getValue()[index]);
                    continue;
                }
                byte b1 = compareMap.get(index);
                if (b1 != entry.getValue()[index]) {
                    isSameAll = false;
                    break;
                }
            }
            if (isSameAll) {
                if (bestIdxStart == -1) {
                    bestIdxStart = index;
                }
                bestIdxEnd = index;
            } else {
                if (bestIdxEnd - bestIdxStart > 1) {
                    bestIndexs.add(new int[]{bestIdxStart, bestIdxEnd});
                }
                bestIdxStart = -1;
                bestIdxEnd = -1;
            }
        }
        mapTemp.clear();
        String headerSame;
        // Shared block: one byte with the run count, then for each run its start and end as short
        // hex fields, followed by the shared bytes themselves.
        if (bestIndexs.size() > 0) {
            headerSame = String.format("%02x", ByteUtil.getUByte(bestIndexs.size()));
            for (int[] idx : bestIndexs) {
                headerSame = headerSame + ByteUtil.getShortHex(idx[0]) + ByteUtil.getShortHex(idx[1]);
                String same = "";
                for (int index = idx[0]; index <= idx[1]; index++) {
                    same = same + String.format("%02x", compareMap.get(index));
                }
                headerSame = headerSame + same;
            }
            for (Map.Entry<Integer, byte[]> entry : dataRawByteIndex.entrySet()) {
                int keyCode = entry.getKey();
                byte[] dataBytes = entry.getValue();
                String newHexCmdFinal = "";
                byte[] bytes = entry.getValue();
                // Copies only the bytes outside every shared run; the length prefixed below still
                // counts the removed bytes.
                for (int i = 0; i < bytes.length; i++) {
                    boolean requireAdd = true;
                    for (int[] idx : bestIndexs) {
                        if (i >= idx[0] && i <= idx[1]) {
                            requireAdd = false;
                            break;
                        }
                    }
                    if (requireAdd) {
                        newHexCmdFinal = newHexCmdFinal + String.format("%02x", bytes[i]);
                    }
                }
                // Prefix: the number of raw timings, then the byte length before the shared runs
                // were removed.
                newHexCmdFinal = ByteUtil.getShortHex(dataRawNumber.get(keyCode).length) + ByteUtil.getShortHex(dataBytes.length) + newHexCmdFinal;
                mapTemp.put(keyCode, newHexCmdFinal);
            }
        } else {
            // 00 marks a header with no shared runs, and each command is stored whole.
            headerSame = "00";
            for (Map.Entry<Integer, byte[]> entry : dataRawByteIndex.entrySet()) {
                int keyCode = entry.getKey();
                byte[] dataBytes = entry.getValue();
                String newHexCmdFinal = ByteUtil.bytesToHex(entry.getValue());
                newHexCmdFinal = ByteUtil.getShortHex(dataRawNumber.get(keyCode).length) + ByteUtil.getShortHex(dataBytes.length) + newHexCmdFinal;
                mapTemp.put(entry.getKey(), newHexCmdFinal);
            }
        }
        //Create Header
        String header = "";
        for (int number : numberExists) {
            header = header + ByteUtil.getShortHex(number);
        }
        // Global header: 0A, the count of distinct timings, each timing as a short hex field, then
        // the shared-run block. Key 65534 is written last, so a command stored under that key is
        // replaced.
        String finalHeader = "0A" + ByteUtil.getShortHex(numberExists.size()) + header;
        finalHeader = finalHeader + headerSame;
        mapTemp.put(65534, finalHeader);
        return mapTemp;
    }

    /**
     * Reads the bit string most significant bit first, adding each digit times 2 to the power of
     * its place; 00000110 gives 6, which is formatted as 06.
     */
    private static String binaryToHex(String binary) {
        int result = 0;
        int mult = binary.length() - 1;
        for (int index = 0; index < binary.length(); index++) {
            result += Integer.parseInt("" + binary.charAt(index)) * Math.pow(2, mult);
            mult--;
        }
        String hex = decimalToHex(result);
        // decimalToHex returns an empty string for 0, so it becomes 00; a single digit gets a
        // leading 0.
        if (hex.length() == 0) {
            hex = "00";
        } else if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Builds hex digits by repeated division by 16, putting each remainder in front; 127 gives
     * remainders 15 then 7, so the result is 7F.
     */
    private static String decimalToHex(int number) {
        String hex = "";
        while (number != 0) {
            int remainder = number % 16;
            hex = toHexChar(remainder) + hex;
            number = number / 16;
        }
        return hex;
    }

    /**
     * Maps 0 to 9 to ASCII digits and 10 to 15 to uppercase A to F.
     */
    private static char toHexChar(int remainder) {
        if (remainder <= 9 && remainder >= 0) {
            return (char)(remainder + 48);
        } else {
            return (char)(remainder - 10 + 65);
        }
    }

    /**
     * Returns the smallest width whose range covers numberValue indexes, with at least 2 bits; 16
     * values give 4 bits and 17 give 5.
     */
    private static int getBitSize(int numberValue) {
        if (numberValue <= 4) {
            return 2;
        } else if (numberValue <= 8) {
            return 3;
        } else if (numberValue <= 16) {
            return 4;
        } else if (numberValue <= 32) {
            return 5;
        } else if (numberValue <= 64) {
            return 6;
        } else if (numberValue <= 128) {
            return 7;
        } else if (numberValue <= 256) {
            return 8;
        } else if (numberValue <= 512) {
            return 9;
        } else if (numberValue <= 1024) {
            return 10;
        } else if (numberValue <= 2048) {
            return 11;
        } else if (numberValue <= 4096) {
            return 12;
        } else {
            return 8;
        }
    }

    /**
     * Left-pads num with zeros up to size characters; index 2 at size 3 becomes 010.
     */
    private static String getBinary(String num, int size) {
        int binarySize = num.length();
        if (binarySize == size) {
            return num;
        } else if (binarySize < size) {
            for (int index = 0; index < size - binarySize; index++) {
                num = "0" + num;
            }
            return num;
        } else {
            num.substring(binarySize - size);
            return num;
        }
    }
}
