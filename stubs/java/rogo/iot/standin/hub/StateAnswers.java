package rogo.iot.standin.hub;

import java.util.ArrayList;
import java.util.List;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to state and
 * sensor-log requests. A state ping (GET STATE___DEVICE_ATTR, block 40 eid; data2 1 on a
 * root asks for its sub-devices too) is answered with the device's state (NOTIFY
 * STATE___DEVICE, same tid). A sensor-log request (GET STATE___SENSORLOG, block 8D eid, element,
 * attribute, year, day of year) is answered with the values the attribute took that day: NOTIFY
 * STATE___SENSORLOG, data the row count n, 8D with the request and cp = n, pp = n - 1, then per
 * row i (1..n) 8E [time in s (4 bytes), cp i, pp i - 1] and 8F the value array. An unknown eid
 * gets a failure ack.
 */
final class StateAnswers {
    private StateAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.GET, IoTMsgCmdSection.STATE, IoTMsgCmdSectionExtra.STATE___DEVICE_ATTR, StateAnswers::ping);
        hub.on(IoTMsgCmdType.GET, IoTMsgCmdSection.STATE, IoTMsgCmdSectionExtra.STATE___SENSORLOG, StateAnswers::sensorLog);
    }

    private static void ping(HubCommand cmd) {
        HubDevice device = cmd.hub.device(cmd.reader.readCheckEid());
        if (device == null) {
            cmd.nack(1);
            return;
        }
        List<HubDevice> devices = new ArrayList<>(List.of(device));
        if (cmd.data2() == 1 && device == cmd.hub.gateway()) {
            devices.addAll(cmd.hub.devices());
        }
        List<HubDevice.Element> elements = new ArrayList<>();
        for (HubDevice d : devices) {
            for (int elm : d.elements) {
                elements.add(new HubDevice.Element(d, elm));
            }
        }
        cmd.reply(cmd.hub.stateMessage(IoTMsgCmdSectionExtra.STATE___DEVICE, cmd.tid(), elements, 0));
    }

    private static void sensorLog(HubCommand cmd) {
        int[] request = cmd.reader.readCheckStateSensorInfo();
        HubDevice device = request != null && request.length >= 5 ? cmd.hub.device(request[0]) : null;
        if (device == null || !device.hasElement(request[1])) {
            cmd.nack(1);
            return;
        }
        List<HubDevice.Reading> rows = device.log(request[1], request[2], request[3], request[4]);
        int n = rows.size();
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.STATE, IoTMsgCmdSectionExtra.STATE___SENSORLOG);
        reply.writeMsgCmdData(n);
        reply.addBlockStateSensorInfo(request[0], request[1], request[2], request[3], request[4], n, Math.max(n - 1, 0));
        for (int i = 1; i <= n; i++) {
            HubDevice.Reading row = rows.get(i - 1);
            reply.addBlockStateSensorLogSortId(row.time / 1000 << 32 | (long) i << 16 | i - 1);
            reply.addBlockStateSensorLogData(row.value);
        }
        cmd.reply(reply);
    }
}
