package rogo.iot.standin.hub;

import java.util.function.Consumer;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.reader.IoTMsgBlockReader;

/**
 * Stand-in side of one command an app sent to the hubs and devices of a location ({@link HubStandIn}):
 * its header, its blocks through the project's reader, where it came in, and the replies to its
 * sender, which carry its tid.
 */
public final class HubCommand {
    public final HubStandIn hub;
    /** Positioned at the first block: read the blocks in order with its readCheck* methods. */
    public final IoTMsgBlockReader reader = new IoTMsgBlockReader();
    /** True on .../loc/{loc}/{eid}/cmd (location and group commands), false on .../dev/{loc}/{rootEid}/cmd. */
    public final boolean locationTopic;
    /** The topic's eid: the root eid, or the group element or 49152 on the location topic. */
    public final int topicEid;
    /** Where the replies go when the command came on the LAN ({@link HubLan}); null: to the sender's topic. */
    private final Consumer<byte[]> lanReply;

    HubCommand(HubStandIn hub, boolean locationTopic, int topicEid, byte[] payload, Consumer<byte[]> lanReply) {
        this.hub = hub;
        this.locationTopic = locationTopic;
        this.topicEid = topicEid;
        this.lanReply = lanReply;
        reader.loadFullMsg(payload);
    }

    public byte type() {
        return reader.getMsgCmdType();
    }

    public int data1() {
        return reader.getMsgCmdData1Int();
    }

    public int data2() {
        return reader.getMsgCmdData2Int();
    }

    public int dataShort() {
        return reader.getMsgCmdDataShort();
    }

    public int tid() {
        return reader.getTid();
    }

    /** A reply of the gateway with this command's tid, to fill and pass to {@link #reply}. */
    public IoTMsgBlockBuilder builder(byte type, byte section, byte extra) {
        return hub.builder(type, section, extra, tid());
    }

    /** Sends to the app that sent the command. */
    public void reply(IoTMsgBlockBuilder reply) {
        if (lanReply != null) {
            lanReply.accept(reply.build());
        } else {
            hub.publishToApp(reader.getSender(), reply.build());
        }
    }

    /** The success ack the SDK matches by tid (no blocks, code 0). */
    public void ack() {
        reply(builder(IoTMsgCmdType.NOTIFY_SUCCESS, reader.getMsgCmdSection(), reader.getMsgCmdSectionExtra()));
    }

    /** The failure ack, with its code in the command data. */
    public void nack(int code) {
        IoTMsgBlockBuilder reply = builder(IoTMsgCmdType.NOTIFY_FAILURE, reader.getMsgCmdSection(), reader.getMsgCmdSectionExtra());
        reply.writeMsgCmdData(code);
        reply(reply);
    }
}
