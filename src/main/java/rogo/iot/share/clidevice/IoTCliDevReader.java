/*
 * Decodes a frame produced by IoTCliDevBuilder by reading the leading command byte and then the
 * fields of that command in the order they were written. Any exception from the reader is caught
 * and its stack trace printed, so the caller gets no error signal.
 */
package rogo.iot.share.clidevice;

import rogo.iot.module.utils.ByteReaderUtil;

public class IoTCliDevReader {
    private ByteReaderUtil byteReaderUtil;
    public IoTCliDevReader(){
        byteReaderUtil = new ByteReaderUtil();
    }

    public void decoderCli(byte[] data) {
        // Each call re-initializes the shared reader with the new array before the first read.
        byteReaderUtil.init(data);
        try {
            final byte cmdType = byteReaderUtil.readByte();
            // A command code with no case here, such as 0x10, falls through the switch with
            // nothing read past the first byte.
            switch (cmdType) {
                // ------- Service (1)
                case IoTCliDevCmdType.CONTROL_DEVICE: {
                    String deviceId = byteReaderUtil.readHexWithShortSize();
                    int[] shortAddress = byteReaderUtil.readShortsWithShortSize();
                    int[] values = byteReaderUtil.readShortsWithShortSize();
                    break;
                }

                case IoTCliDevCmdType.CONTROL_GROUP:
                case IoTCliDevCmdType.CONTROL_LOCATION: {
                    String targetId = byteReaderUtil.readHexWithShortSize();
                    int[] values = byteReaderUtil.readShortsWithShortSize();
                    int devType = byteReaderUtil.readShort();
                    break;
                }

                case IoTCliDevCmdType.ACTIVE_SMART: {
                    String smartId = byteReaderUtil.readHexWithShortSize();
                    break;
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
