package rogo.iot.standin.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to smarts.
 * The device named in the command keeps a copy: a smart's commands (SET_ACK SMART___BIND_CMD: block
 * 54 smid, eid, root, protocol, filter, count, then per element block 86 the value array, reversing,
 * delay, element) replace the ones it held, count one more bind (the cfm) and are acked with the
 * cfm in the data; a trigger (SMART___BIND_TRIGGER: block 5F, block 5A type, smid, smart type,
 * subtype, eid, elm, condition, cfm) is kept and acked with its cfm; SMART___UNBOUND_CMD /
 * SMART___UNBOUND_TRIGGER (block 52 smid, eid) drop them and are acked; an unknown device gets a
 * failure ack. The gateway keeps schedules (SMART___SCHEDULE_UPDATE_ANNOUNCE / _REMOVE_ANNOUNCE:
 * data the smid, block 03 uuid, block 7D times) and acks them. Activating a smart
 * (SMART___ACTIVE_BY_USER, block 50 smid) sets on every device the values its commands hold, at
 * once (delays are not kept), acks, and sends the new state to the user's apps; removing one
 * (SET_UNACK SMART___REMOVE_ANNOUNCE, block 50) drops every copy. A check (SMART___CHECK_SYNC,
 * block 50) is answered by a NOTIFY of the same extra and tid: data the smid, block 47 eid, cfm
 * per device holding its commands, block 48 eid, 0, type, cfm per device holding its trigger.
 * Triggers and schedules are kept, not run.
 */
final class SmartAnswers {
    private SmartAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___BIND_CMD, SmartAnswers::bindCmd);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___UNBOUND_CMD, SmartAnswers::unbind);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___BIND_TRIGGER, SmartAnswers::bindTrigger);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___UNBOUND_TRIGGER, SmartAnswers::unbind);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___SCHEDULE_UPDATE_ANNOUNCE, SmartAnswers::schedule);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___SCHEDULE_REMOVE_ANNOUNCE, SmartAnswers::schedule);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___ACTIVE_BY_USER, SmartAnswers::activate);
        hub.on(IoTMsgCmdType.SET_UNACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___REMOVE_ANNOUNCE, SmartAnswers::remove);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___CHECK_SYNC, SmartAnswers::checkSync);
    }

    private static void bindCmd(HubCommand cmd) {
        int[] info = cmd.reader.readCheckSmidEidRooteidPrtcFilterCmdsize();
        HubDevice device = info != null ? cmd.hub.device(info[1]) : null;
        if (device == null) {
            cmd.nack(1);
            return;
        }
        HubDevice.SmartCmd copy = device.smartCmds.computeIfAbsent(info[0], smid -> new HubDevice.SmartCmd());
        copy.cmds.clear();
        for (int[] c = cmd.reader.readCheckAttrValueReverseDelayElm(); c != null; c = cmd.reader.readCheckAttrValueReverseDelayElm()) {
            copy.cmds.put(c[c.length - 1], Arrays.copyOf(c, c.length - 3));
        }
        copy.cfm++;
        ack(cmd, copy.cfm);
    }

    private static void bindTrigger(HubCommand cmd) {
        cmd.reader.readCheckTriggerKey();
        int[] trigger = cmd.reader.readCheckSmartTriggerElmInfo();
        HubDevice device = trigger != null ? cmd.hub.device(trigger[4]) : null;
        if (device == null) {
            cmd.nack(1);
            return;
        }
        device.triggers.put(trigger[1], trigger);
        ack(cmd, trigger[7]);
    }

    private static void unbind(HubCommand cmd) {
        int[] smidEid = cmd.reader.readCheckSmidEid();
        HubDevice device = smidEid != null ? cmd.hub.device(smidEid[1]) : null;
        if (device == null) {
            cmd.nack(1);
            return;
        }
        if (cmd.reader.getMsgCmdSectionExtra() == IoTMsgCmdSectionExtra.SMART___UNBOUND_CMD) {
            device.smartCmds.remove(smidEid[0]);
        } else {
            device.triggers.remove(smidEid[0]);
        }
        cmd.ack();
    }

    private static void schedule(HubCommand cmd) {
        int smid = cmd.dataShort();
        String uuid = cmd.reader.readCheckUuidV4WithDash();
        int[] times = cmd.reader.readCheckTimeScheduleDayWeeks();
        if (uuid == null) {
            cmd.nack(1);
            return;
        }
        if (cmd.reader.getMsgCmdSectionExtra() == IoTMsgCmdSectionExtra.SMART___SCHEDULE_REMOVE_ANNOUNCE) {
            cmd.hub.gateway().schedules.remove(uuid);
        } else {
            int[] schedule = new int[1 + (times != null ? times.length : 0)];
            schedule[0] = smid;
            if (times != null) {
                System.arraycopy(times, 0, schedule, 1, times.length);
            }
            cmd.hub.gateway().schedules.put(uuid, schedule);
        }
        cmd.ack();
    }

    private static void activate(HubCommand cmd) {
        int smid = cmd.reader.readCheckSmid();
        List<HubDevice.Element> changed = new ArrayList<>();
        for (HubDevice device : all(cmd.hub)) {
            HubDevice.SmartCmd copy = device.smartCmds.get(smid);
            if (copy == null) {
                continue;
            }
            for (Map.Entry<Integer, int[]> elmCmd : copy.cmds.entrySet()) {
                if (device.hasElement(elmCmd.getKey())) {
                    device.set(elmCmd.getKey(), elmCmd.getValue());
                    changed.add(new HubDevice.Element(device, elmCmd.getKey()));
                }
            }
        }
        cmd.ack();
        if (!changed.isEmpty()) {
            cmd.hub.publishState(cmd.hub.stateMessage(IoTMsgCmdSectionExtra.STATE___DEVICE_ATTR, 0, changed, 0).build());
        }
    }

    private static void remove(HubCommand cmd) {
        int smid = cmd.reader.readCheckSmid();
        for (HubDevice device : all(cmd.hub)) {
            device.smartCmds.remove(smid);
            device.triggers.remove(smid);
        }
        cmd.hub.gateway().schedules.values().removeIf(schedule -> schedule[0] == smid);
    }

    private static void checkSync(HubCommand cmd) {
        int smid = cmd.reader.readCheckSmid();
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___CHECK_SYNC);
        reply.writeMsgCmdData(smid);
        for (HubDevice device : all(cmd.hub)) {
            HubDevice.SmartCmd copy = device.smartCmds.get(smid);
            if (copy != null) {
                reply.addBlockEidCfmCmd(device.eid, copy.cfm);
            }
        }
        for (HubDevice device : all(cmd.hub)) {
            int[] trigger = device.triggers.get(smid);
            if (trigger != null) {
                reply.addBlockEidModeCfmTrigger(device.eid, 0, trigger[0], trigger[7]);
            }
        }
        cmd.reply(reply);
    }

    /** The gateway and the devices behind it. */
    private static List<HubDevice> all(HubStandIn hub) {
        List<HubDevice> all = new ArrayList<>(hub.devices());
        all.add(hub.gateway());
        return all;
    }

    /** The success ack with the device's cfm in the data, which the SDK compares with its own. */
    private static void ack(HubCommand cmd, int cfm) {
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_SUCCESS, cmd.reader.getMsgCmdSection(), cmd.reader.getMsgCmdSectionExtra());
        reply.writeMsgCmdData(cfm);
        cmd.reply(reply);
    }
}
