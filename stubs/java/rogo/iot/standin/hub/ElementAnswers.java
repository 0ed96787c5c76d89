package rogo.iot.standin.hub;

import java.util.Arrays;

import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to an element
 * joining or leaving a device (an RF device of no known model is an element of its gateway at its
 * RF address): SET_ACK DEVICE___SYNC_DEV_ELM_JOINED (block 40 eid, block 84 [element, device
 * type, attributes...]) adds the element with its attributes, DEVICE___SYNC_DEV_ELM_REMOVED
 * (block 41 eid, element) removes it; both are acked. An unknown device, or an element the device
 * does not have, gets a failure ack.
 */
final class ElementAnswers {
    private ElementAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_ELM_JOINED, ElementAnswers::join);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SYNC_DEV_ELM_REMOVED, ElementAnswers::leave);
    }

    private static void join(HubCommand cmd) {
        HubDevice device = cmd.hub.device(cmd.reader.readCheckEid());
        int[] element = cmd.reader.readCheckElmTypeAttrs();
        if (device == null || element == null || element.length < 2) {
            cmd.nack(1);
            return;
        }
        device.addElement(element[0], Arrays.copyOfRange(element, 2, element.length));
        cmd.ack();
    }

    private static void leave(HubCommand cmd) {
        int[] eidElm = cmd.reader.readCheckEidElm();
        HubDevice device = eidElm != null ? cmd.hub.device(eidElm[0]) : null;
        if (device == null || !device.removeElement(eidElm[1])) {
            cmd.nack(1);
            return;
        }
        cmd.ack();
    }
}
