/*
 * Writes messages with IoTMsgBlockBuilder and reads them back with IoTMsgBlockReader, checking
 * that header fields and blocks match. The full message carries a sender, a sender-from value, a
 * transaction id and command data. The small message is loaded through its own reader call and
 * reports a tid of 0. The readCheck calls take blocks back in the order the builder added them.
 */
package rogo.iot.share.iotmsg;

import org.junit.jupiter.api.Test;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class IoTMsgBlockRoundTripTest {

    @Test
    void fullMessageReadsBackWhatTheBuilderWrote() {
        // The sender bytes come back as a hex string; it is lowercased before the comparison, so
        // either case passes.
        IoTMsgBlockBuilder builder = new IoTMsgBlockBuilder((byte) 13, new byte[]{0x0A, 0x0B});
        // Transaction id 0x1234, read back through getTid.
        builder.initMsg(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.STATE, IoTMsgCmdSectionExtra.STATE___DEVICE, 0x1234);
        builder.writeMsgCmdData(0x0506);
        builder.addBlockEid(0x0102);
        builder.addBlockEidElm(0x0102, 3);
        // Values 300 and 0xFFFF (65535) do not fit in a byte, so they come back unchanged only if
        // wider values are kept intact.
        builder.addBlockAttrValue(1, 300, 0xFFFF);
        byte[] msg = builder.build();

        IoTMsgBlockReader reader = new IoTMsgBlockReader();
        reader.loadFullMsg(msg);
        assertEquals(IoTMsgCmdType.SET_ACK, reader.getMsgCmdType());
        assertEquals(IoTMsgCmdSection.STATE, reader.getMsgCmdSection());
        assertEquals(IoTMsgCmdSectionExtra.STATE___DEVICE, reader.getMsgCmdSectionExtra());
        assertEquals(0x0506, reader.getMsgCmdDataShort());
        assertEquals(0x1234, reader.getTid());
        assertEquals("0a0b", reader.getSender().toLowerCase());
        assertEquals(13, reader.getSenderFrom());
        assertEquals(0x0102, reader.readCheckEid());
        assertArrayEquals(new int[]{0x0102, 3}, reader.readCheckEidElm());
        assertArrayEquals(new int[]{1, 300, 0xFFFF}, reader.readCheckBlockAttrValue());
    }

    @Test
    void smallMessageHasNoTidAndStartsContentAfterHeader() {
        byte[] msg = new IoTMsgBlockBuilder()
                .initSmallMsg(IoTMsgCmdType.GET, IoTMsgCmdSection.DEVICE, (byte) 1)
                .addBlockEid(7)
                .build();

        IoTMsgBlockReader reader = new IoTMsgBlockReader();
        // A small message must be read with loadSmallMsg, to match initSmallMsg.
        reader.loadSmallMsg(msg);
        assertEquals(IoTMsgCmdType.GET, reader.getMsgCmdType());
        assertEquals(0, reader.getTid());
        assertEquals(7, reader.readCheckEid());
    }
}
