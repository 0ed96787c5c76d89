package rogo.iot.standin.hub;

import java.util.ArrayList;
import java.util.List;

import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to device, group
 * and location controls: SET (ack or not), STATE, extra 0, with an attribute value block
 * (80) and the target block (44: eid, protocol, elements). On the gateway's topic the target is the
 * elements named of a device (none it has gets a failure ack); on the location topic it is every
 * element bound to the group element, or with eid 49152 every element of the location, of the
 * device type in data1 (0: any) whose product model lists the attribute. The elements take the
 * value; a SET_ACK is acked; the new value of each element goes to the user's apps as a state
 * notify (STATE___DEVICE_ATTR, tid 0). An IR remote sends the key it is given (see IrAnswers).
 */
final class ControlAnswers {
    private ControlAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_UNACK, IoTMsgCmdSection.STATE, (byte) 0, ControlAnswers::control);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.STATE, (byte) 0, ControlAnswers::control);
    }

    private static void control(HubCommand cmd) throws Exception {
        int[] value = cmd.reader.readCheckBlockAttrValue();
        int[] target = cmd.reader.readCheckEidPrtcElms();
        List<HubDevice.Element> changed = new ArrayList<>();
        if (value != null && target != null && !cmd.locationTopic) {
            HubDevice device = cmd.hub.device(target[0]);
            for (int i = 2; device != null && i < target.length; i++) {
                if (device.hasElement(target[i])) {
                    changed.add(new HubDevice.Element(device, target[i]));
                }
            }
        } else if (value != null && target != null) {
            for (HubDevice device : cmd.hub.devices()) {
                if ((cmd.data1() == 0 || cmd.data1() == device.devType) && device.supports(value[0])) {
                    for (int elm : target[0] == HubStandIn.EID_LOCATION ? toList(device.elements) : device.groupElements(target[0])) {
                        changed.add(new HubDevice.Element(device, elm));
                    }
                }
            }
        }
        if (changed.isEmpty() && !cmd.locationTopic) {
            if (cmd.type() == IoTMsgCmdType.SET_ACK) {
                cmd.nack(1);
            }
            return;
        }
        for (HubDevice.Element element : changed) {
            element.device().set(element.elm(), value);
            IrAnswers.controlled(cmd.hub, element.device(), value);
        }
        if (cmd.type() == IoTMsgCmdType.SET_ACK) {
            cmd.ack();
        }
        if (!changed.isEmpty()) {
            cmd.hub.publishState(cmd.hub.stateMessage(IoTMsgCmdSectionExtra.STATE___DEVICE_ATTR, 0, changed, value[0]).build());
        }
    }

    private static List<Integer> toList(int[] elements) {
        List<Integer> list = new ArrayList<>();
        for (int elm : elements) {
            list.add(elm);
        }
        return list;
    }
}
