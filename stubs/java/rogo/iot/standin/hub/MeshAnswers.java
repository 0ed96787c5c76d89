package rogo.iot.standin.hub;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) for mesh device
 * setup. The gateway's mesh radio runs the location's mesh network (its keys are the
 * location's, see HubStandIn.addDevice); to a mesh check on the location topic (GET
 * MESH___AVAILABLE_INFO) it answers a NOTIFY of the same section, extra and tid with the next free
 * mesh address in the command data (one past the highest element of the mesh and Wile devices it
 * has) and block 01 its uuid. The new node's announce after setup is SubDeviceAnswers'.
 */
final class MeshAnswers {
    private MeshAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.GET, IoTMsgCmdSection.MESH, IoTMsgCmdSectionExtra.MESH___AVAILABLE_INFO, MeshAnswers::nextAddress);
    }

    private static void nextAddress(HubCommand cmd) {
        int next = 1;
        for (HubDevice device : cmd.hub.devices()) {
            next = Math.max(next, nextAfter(device));
        }
        next = Math.max(next, nextAfter(cmd.hub.gateway()));
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.MESH, IoTMsgCmdSectionExtra.MESH___AVAILABLE_INFO);
        reply.writeMsgCmdData(next);
        reply.addBlockIDHex(cmd.hub.gateway().uuid);
        cmd.reply(reply);
    }

    private static int nextAfter(HubDevice device) {
        int next = 1;
        if (device.protocol == 20 || device.protocol >= 30 && device.protocol <= 33) {
            for (int elm : device.elements) {
                next = Math.max(next, elm + 1);
            }
        }
        return next;
    }
}
