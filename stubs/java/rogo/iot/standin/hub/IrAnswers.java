package rogo.iot.standin.hub;

import java.util.ArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import rogo.iot.module.rogocore.sdk.define.ir.IoTIrPrtc;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the gateway's IR radio ({@link HubStandIn}) to IR remote requests.
 * <ul>
 * <li>Hub check (GET IR___AVAILABLE_INFO, location topic): a NOTIFY of the same tid, data the
 * number of IR remotes behind the gateway and 1 while it is learning, block 40 its eid.</li>
 * <li>Learn (SET_ACK IR___LEARN_RAW_DATA): acked; the gateway then waits for a key press
 * ({@link HubStandIn#pressIrKey}) and answers it with a NOTIFY of the learn's tid, data the
 * remote's protocol: for an air conditioner protocol (one IoTIrPrtc gives a manufacturer)
 * IR___PROTOCOL_DETECTED with block 72 [protocol, 0, device type 16, 0, manufacturer], block 83
 * the AC attributes and a block 7F per attribute; for NEC IR___DATA_LEARNED, for any other
 * IR___LEARN_RAW_DATA, with block 09 the mark and space lengths it measured.</li>
 * <li>Test (SET_ACK IR___EXEC_RAW_ZIP, block C0 the remote's header record: type 0A, the timings;
 * block C1 the key's data: indexes into them): acked, and the gateway sends the signal.</li>
 * <li>Control of an IR remote behind the gateway (attribute 82, the key; see ControlAnswers):
 * the gateway sends the key's signal from the remote's IR data the cloud holds: a learned remote's
 * (protocol 8, irremote/get: the lengths themselves) or the library remote's (protocol 10,
 * irremote/getdefault of its manufacturer, type and rid: header and indexes).</li>
 * </ul>
 * The signals sent are kept in {@link HubStandIn#irSignals}.
 */
final class IrAnswers {
    /** Device protocols of IR remotes: learned (8), AC protocol (9), IR library (10). */
    private static final int PROTOCOL_LEARNED = 8;
    private static final int PROTOCOL_LIBRARY = 10;
    private static final int ATTR_IR_KEY = 82;
    private static final String HEADER_KEY = "65534";
    /** The attribute infos of an air conditioner protocol: power, mode, temperature, fan. */
    private static final int[][] AC_ATTR_INFOS = {{1, 0, 1}, {17, 0, 1, 2, 3, 4}, {20, 16, 30}, {19, 0, 1, 2, 3, 4}};

    private IrAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.GET, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___AVAILABLE_INFO, IrAnswers::available);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___LEARN_RAW_DATA, IrAnswers::learn);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___EXEC_RAW_ZIP, IrAnswers::test);
    }

    private static void available(HubCommand cmd) {
        HubDevice gateway = cmd.hub.gateway();
        int remotes = 0;
        for (HubDevice device : cmd.hub.devices()) {
            if (device.protocol >= PROTOCOL_LEARNED && device.protocol <= PROTOCOL_LIBRARY) {
                remotes++;
            }
        }
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___AVAILABLE_INFO);
        reply.writeMsgCmdData(Math.min(remotes, 255), learning(gateway) ? 1 : 0);
        reply.addBlockEid(gateway.eid);
        cmd.reply(reply);
    }

    private static void learn(HubCommand cmd) {
        cmd.hub.gateway().waiting = cmd;
        cmd.ack();
    }

    /** A key press: answers the learn the gateway waits on, if any. */
    static void press(HubStandIn hub, int protocol, int[] signal) {
        HubDevice gateway = hub.gateway();
        if (!learning(gateway)) {
            return;
        }
        HubCommand learn = gateway.waiting;
        gateway.waiting = null;
        int manufacturer = IoTIrPrtc.getManufacturerByPtc(protocol)[0];
        IoTMsgBlockBuilder reply;
        if (manufacturer != 255) {
            reply = learn.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.IR, IoTMsgCmdSectionExtra.IR___PROTOCOL_DETECTED);
            reply.writeMsgCmdData(protocol);
            reply.addBlockProtocolInfo(protocol, 0, 16, 0, manufacturer);
            int[] attrs = new int[AC_ATTR_INFOS.length];
            for (int i = 0; i < attrs.length; i++) {
                attrs[i] = AC_ATTR_INFOS[i][0];
            }
            reply.addBlockAttribute(attrs);
            for (int[] info : AC_ATTR_INFOS) {
                reply.addBlockAttrInfo(info);
            }
        } else {
            reply = learn.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.IR,
                    protocol == IoTIrPrtc.NEC ? IoTMsgCmdSectionExtra.IR___DATA_LEARNED : IoTMsgCmdSectionExtra.IR___LEARN_RAW_DATA);
            reply.writeMsgCmdData(protocol);
            reply.addBlockData(signal);
        }
        learn.reply(reply);
    }

    private static void test(HubCommand cmd) {
        ArrayList<String[]> header = cmd.reader.readCheckIrCmdHeaderRaw();
        byte[] data = cmd.reader.readCheckIrCmdDatas();
        if (header == null || data == null) {
            cmd.nack(1);
            return;
        }
        int[] timings = new int[header.get(0).length];
        for (int i = 0; i < timings.length; i++) {
            timings[i] = Integer.parseInt(header.get(0)[i]);
        }
        cmd.ack();
        cmd.hub.sendIr(signal(timings, data));
    }

    /** A control reached a device behind the gateway: an IR remote's key is sent. */
    static void controlled(HubStandIn hub, HubDevice device, int[] value) throws Exception {
        if (value[0] != ATTR_IR_KEY || value.length < 2 || device.protocol != PROTOCOL_LEARNED && device.protocol != PROTOCOL_LIBRARY) {
            return;
        }
        String path = "irremote/get/" + device.uuid;
        if (device.protocol == PROTOCOL_LIBRARY) {
            JsonObject remote = JsonParser.parseString(hub.rest("GET", "device/get/" + device.uuid, null)).getAsJsonObject();
            path = "irremote/getdefault/" + remote.getAsJsonArray("productInfos").get(0).getAsInt() + "/"
                    + remote.getAsJsonArray("productInfos").get(1).getAsInt() + "/" + remote.get("srcAddr").getAsInt();
        }
        JsonObject irData = JsonParser.parseString(hub.rest("GET", path, null)).getAsJsonObject();
        JsonObject key = irData.getAsJsonObject(String.valueOf(value[1]));
        if (key == null) {
            return;
        }
        byte[] data = ByteUtil.hexToBytes(key.get("ird").getAsString());
        if (device.protocol == PROTOCOL_LEARNED) {
            int[] signal = new int[data.length / 2];
            for (int i = 0; i < signal.length; i++) {
                signal[i] = ByteUtil.getUShort(data[i * 2], data[i * 2 + 1]);
            }
            hub.sendIr(signal);
        } else {
            // header: type 0A, count, count timings, no repeated blocks
            byte[] header = ByteUtil.hexToBytes(irData.getAsJsonObject(HEADER_KEY).get("ird").getAsString());
            int[] timings = new int[ByteUtil.getUShort(header[1], header[2])];
            for (int i = 0; i < timings.length; i++) {
                timings[i] = ByteUtil.getUShort(header[3 + i * 2], header[4 + i * 2]);
            }
            hub.sendIr(signal(timings, data));
        }
    }

    private static int[] signal(int[] timings, byte[] indexes) {
        int[] signal = new int[indexes.length];
        for (int i = 0; i < signal.length; i++) {
            signal[i] = timings[indexes[i] & 0xFF];
        }
        return signal;
    }

    private static boolean learning(HubDevice gateway) {
        return gateway.waiting != null && gateway.waiting.reader.getMsgCmdSection() == IoTMsgCmdSection.IR;
    }
}
