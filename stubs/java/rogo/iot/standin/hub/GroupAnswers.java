package rogo.iot.standin.hub;

import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to group binding:
 * a device into a room (SET_ACK DEVICE___BIND_GRP: data the old group element or 0, block 43
 * eid, group element) binds all its elements to the group element, leaving the old one, and is
 * acked; an unknown device gets a failure ack. Group controls (ControlAnswers) reach what is
 * bound here.
 */
final class GroupAnswers {
    private GroupAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___BIND_GRP, GroupAnswers::bindDevice);
    }

    private static void bindDevice(HubCommand cmd) {
        int[] eidGroup = cmd.reader.readCheckEidGrp();
        HubDevice device = eidGroup != null ? cmd.hub.device(eidGroup[0]) : null;
        if (device == null) {
            cmd.nack(1);
            return;
        }
        if (cmd.dataShort() != 0) {
            device.bindGroup(cmd.dataShort());
        }
        device.bindGroup(eidGroup[1], device.elements);
        cmd.ack();
    }
}
