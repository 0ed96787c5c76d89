package rogo.iot.standin.hub;

import java.util.ArrayList;
import java.util.List;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to device
 * diagnostics and configuration writes. Locate and self-test (SET_ACK
 * DEVICE___LOCATE_POSITION / DEVICE___SELF_TEST, block 41 eid, element) and silence alarm
 * (DEVICE___SILENCE_ALARM, block 40 eid) are acked. A network self-test (DEVICE___SELF_TEST_NWK,
 * block 41) is answered by a NOTIFY of the same section, extra and tid with, per element of the
 * device (and of every device behind it when it is the gateway), block 41 eid, element and the
 * element's attribute value arrays. A setting (CONFIG___DEVICE_ATTR_DEPRECATED: block 41, block 80
 * the value) or an equalizer setting (MEDIA___EQUALIZER_SETTING: block 40, block 80, on the
 * device's first element) is stored on the element, and acked when sent with SET_ACK. An unknown
 * device or element gets a failure ack.
 */
final class DeviceAnswers {
    private DeviceAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___LOCATE_POSITION, DeviceAnswers::diagnose);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SELF_TEST, DeviceAnswers::diagnose);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SILENCE_ALARM, DeviceAnswers::diagnose);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SELF_TEST_NWK, DeviceAnswers::networkSelfTest);
        for (byte type : new byte[]{IoTMsgCmdType.SET_UNACK, IoTMsgCmdType.SET_ACK}) {
            hub.on(type, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___DEVICE_ATTR_DEPRECATED, DeviceAnswers::setting);
            hub.on(type, IoTMsgCmdSection.MEDIA, IoTMsgCmdSectionExtra.MEDIA___EQUALIZER_SETTING, DeviceAnswers::setting);
        }
    }

    private static void diagnose(HubCommand cmd) {
        if (element(cmd) != null) {
            cmd.ack();
        } else {
            cmd.nack(1);
        }
    }

    private static void networkSelfTest(HubCommand cmd) {
        HubDevice.Element target = element(cmd);
        if (target == null) {
            cmd.nack(1);
            return;
        }
        List<HubDevice> devices = new ArrayList<>(List.of(target.device()));
        if (target.device() == cmd.hub.gateway()) {
            devices.addAll(cmd.hub.devices());
        }
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.DEVICE, IoTMsgCmdSectionExtra.DEVICE___SELF_TEST_NWK);
        for (HubDevice device : devices) {
            for (int elm : device.elements) {
                reply.addBlockEidElm(device.eid, elm);
                for (int[] value : device.state(elm)) {
                    reply.addBlockAttrValue(value);
                }
            }
        }
        cmd.reply(reply);
    }

    private static void setting(HubCommand cmd) {
        HubDevice.Element target = element(cmd);
        int[] value = cmd.reader.readCheckBlockAttrValue();
        if (target != null && value != null && value.length > 0) {
            target.device().set(target.elm(), value);
            if (cmd.type() == IoTMsgCmdType.SET_ACK) {
                cmd.ack();
            }
        } else if (cmd.type() == IoTMsgCmdType.SET_ACK) {
            cmd.nack(1);
        }
    }

    /** The element the command names (block 41 eid, element; or block 40 eid: the device's first element), or null. */
    private static HubDevice.Element element(HubCommand cmd) {
        int[] eidElm = cmd.reader.readCheckEidElm();
        HubDevice device = cmd.hub.device(eidElm != null ? eidElm[0] : cmd.reader.readCheckEid());
        int elm = eidElm != null ? eidElm[1] : device != null ? device.elements[0] : -1;
        return device != null && device.hasElement(elm) ? new HubDevice.Element(device, elm) : null;
    }
}
