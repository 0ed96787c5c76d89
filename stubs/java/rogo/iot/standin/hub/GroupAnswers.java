package rogo.iot.standin.hub;

import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to group binding:
 * a device into a room (SET_ACK DEVICE___BIND_GRP: data the old group element or 0, block 43
 * eid, group element) binds all its elements to the group element, leaving the old one, and is
 * acked; an unknown device gets a failure ack. Some elements into a control group (SET_ACK
 * DEVICE___BIND_GRP_ELMS: block 43 eid, group element, block 82 the elements) binds those, and
 * out of a group (SET_ACK DEVICE___UNBOUND_GRP: block 43) unbinds the device's elements from the
 * group element; both are acked, and an unknown device or element gets a failure ack. Group
 * controls (ControlAnswers) reach what is bound here.
 */
final class GroupAnswers {
    private GroupAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___BIND_GRP, GroupAnswers::bindDevice);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___BIND_GRP_ELMS, GroupAnswers::bindElements);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___UNBOUND_GRP, GroupAnswers::unbind);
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

    private static void bindElements(HubCommand cmd) {
        int[] eidGroup = cmd.reader.readCheckEidGrp();
        int[] elms = cmd.reader.readCheckElms();
        HubDevice device = eidGroup != null ? cmd.hub.device(eidGroup[0]) : null;
        boolean known = device != null && elms != null;
        for (int i = 0; known && i < elms.length; i++) {
            known = device.hasElement(elms[i]);
        }
        if (!known) {
            cmd.nack(1);
            return;
        }
        device.bindGroup(eidGroup[1], elms);
        cmd.ack();
    }

    private static void unbind(HubCommand cmd) {
        int[] eidGroup = cmd.reader.readCheckEidGrp();
        HubDevice device = eidGroup != null ? cmd.hub.device(eidGroup[0]) : null;
        if (device == null) {
            cmd.nack(1);
            return;
        }
        device.bindGroup(eidGroup[1]);
        cmd.ack();
    }
}
