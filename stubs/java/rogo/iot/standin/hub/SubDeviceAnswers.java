package rogo.iot.standin.hub;

import java.util.ArrayList;
import java.util.List;

import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answer of the hubs and devices of one location ({@link HubStandIn}) to a sub-device
 * the app added through the cloud and announces to its gateway (SET_ACK
 * DEVICE___SYNC_DEV_JOINED: block 01 uuid, block 20/21 mac, block 45 [eid, gateway eid, protocol,
 * address, manufacturer, device type, element count, group element], a block 84 [element, device
 * type, attributes...] per element): the gateway takes the device behind it (replacing one of the
 * same uuid) and acks. An announce for another gateway or without the blocks gets a failure ack.
 * A device the app deleted from the cloud (SET_ACK DEVICE___SYNC_DEV_REMOVED: block 40 eid, block
 * 62 its mesh device key if it has one) leaves the gateway; the SDK awaits no answer, the gateway
 * acks, or sends a failure ack for an eid it does not have.
 */
final class SubDeviceAnswers {
    private SubDeviceAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_JOINED, SubDeviceAnswers::join);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_REMOVED, SubDeviceAnswers::leave);
    }

    private static void join(HubCommand cmd) {
        String uuid = cmd.reader.readCheckHexId();
        String mac = cmd.reader.readCheckMac();
        int[] info = cmd.reader.readCheckEidInfo();
        if (uuid == null || info == null || info.length < 8 || info[1] != cmd.hub.gateway().eid) {
            cmd.nack(1);
            return;
        }
        List<Integer> elements = new ArrayList<>();
        List<Integer> attrs = new ArrayList<>();
        for (int[] element = cmd.reader.readCheckElmTypeAttrs(); element != null; element = cmd.reader.readCheckElmTypeAttrs()) {
            elements.add(element[0]);
            for (int i = 2; i < element.length; i++) {
                attrs.add(element[i]);
            }
        }
        cmd.hub.join(new HubDevice(uuid, info[0], mac, null, info[2], info[5],
                elements.stream().mapToInt(Integer::intValue).toArray(), attrs.stream().mapToInt(Integer::intValue).toArray()));
        cmd.ack();
    }

    private static void leave(HubCommand cmd) {
        if (!cmd.hub.remove(cmd.reader.readCheckEid())) {
            cmd.nack(1);
            return;
        }
        cmd.ack();
    }
}
