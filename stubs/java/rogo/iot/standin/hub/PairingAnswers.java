package rogo.iot.standin.hub;

import java.security.SecureRandom;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of the gateway of one location ({@link HubStandIn}) to its zigbee and RF radios
 * (section ZIGBEE or RF). A check (GET ZIGBEE_RF___AVAILABLE_INFO, on the location topic) is
 * answered by a NOTIFY of the same section, extra and tid with block 01 the gateway's id. A pairing
 * start (SET_ACK ZIGBEE_RF___PAIRING_START: data device type or element count and seconds, block
 * 40 the gateway's eid) is acked; then the device set to pair on that radio
 * ({@link HubStandIn#readyToPair}), if any, pairs with a network address the gateway gives it
 * (and, on zigbee, an IEEE address) and is reported by a NOTIFY of the same tid, data1 1:
 * <ul>
 * <li>zigbee, a model the cloud lists: ZIGBEE_RF___NEW_DEVICE_MODEL_PAIRED, block 20 IEEE, 02 the
 * model id, 05 the network address;</li>
 * <li>zigbee, no known model: ZIGBEE_RF___NEW_DEVICE_UNKNOWN_MODEL_PAIRED, block 20 IEEE, 90 name,
 * 91 maker, 96 [network address, device type, profile 0x0104, status 0, version 1, maker code 0,
 * 0, endpoint count 1], 97 [endpoint 1, status 0, no clusters];</li>
 * <li>RF: ZIGBEE_RF___NEW_DEVICE_MODEL_PAIRED, block 90 name, 91 maker, 93 [address, device type,
 * 0, 0], 83 the attributes, and 02 the model id when the cloud lists it.</li>
 * </ul>
 * A start for another gateway gets a failure ack. Stopping (ZIGBEE_RF___PAIRING_CANCEL) has no
 * answer: nothing is pairing once the device has paired.
 */
final class PairingAnswers {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PROFILE_HOME_AUTOMATION = 0x0104;

    private PairingAnswers() {
    }

    static void register(HubStandIn hub) {
        for (byte radio : new byte[]{IoTMsgCmdSection.ZIGBEE, IoTMsgCmdSection.RF}) {
            hub.on(IoTMsgCmdType.GET, radio, IoTMsgCmdSectionExtra.ZIGBEE_RF___AVAILABLE_INFO, PairingAnswers::available);
            hub.on(IoTMsgCmdType.SET_ACK, radio, IoTMsgCmdSectionExtra.ZIGBEE_RF___PAIRING_START, PairingAnswers::pair);
        }
    }

    private static void available(HubCommand cmd) {
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, cmd.reader.getMsgCmdSection(), IoTMsgCmdSectionExtra.ZIGBEE_RF___AVAILABLE_INFO);
        reply.addBlockIDHex(cmd.hub.gateway().uuid);
        cmd.reply(reply);
    }

    private static void pair(HubCommand cmd) {
        byte radio = cmd.reader.getMsgCmdSection();
        if (cmd.reader.readCheckEid() != cmd.hub.gateway().eid) {
            cmd.nack(1);
            return;
        }
        cmd.ack();
        HubStandIn.Pairing device = cmd.hub.readyToPair.remove(radio);
        if (device == null) {
            return;
        }
        boolean known = device.productId() != null && cmd.hub.model(device.productId()) != null;
        int address = RANDOM.nextInt(0x7000) + 0x1000;
        byte[] ieee = new byte[8];
        RANDOM.nextBytes(ieee);
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, radio, known || radio == IoTMsgCmdSection.RF
                ? IoTMsgCmdSectionExtra.ZIGBEE_RF___NEW_DEVICE_MODEL_PAIRED : IoTMsgCmdSectionExtra.ZIGBEE_RF___NEW_DEVICE_UNKNOWN_MODEL_PAIRED);
        reply.writeMsgCmdData(1, 0);
        if (radio == IoTMsgCmdSection.RF) {
            reply.addBlockPairingDeviceName(device.name());
            reply.addBlockPairingDeviceManufacturerName(device.manufacturer());
            reply.addBlockPairingRfDeviceInfo(address, device.devType(), 0, 0);
            reply.addBlockAttribute(device.attrs());
            if (known) {
                reply.addBlockIDString(device.productId());
            }
        } else if (known) {
            reply.addBlockMacHex(ieee);
            reply.addBlockIDString(device.productId());
            reply.addBlockShort(address);
        } else {
            reply.addBlockMacHex(ieee);
            reply.addBlockPairingDeviceName(device.name());
            reply.addBlockPairingDeviceManufacturerName(device.manufacturer());
            reply.addBlockPairingZigbeeDeviceInfo(address, device.devType(), PROFILE_HOME_AUTOMATION, 0, 1, 0, 0, 1);
            reply.addBlockPairingZigbeeEndpointInfo(1, 0, null, null);
        }
        cmd.reply(reply);
    }
}
