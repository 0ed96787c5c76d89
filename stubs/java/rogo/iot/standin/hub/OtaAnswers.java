package rogo.iot.standin.hub;

import java.nio.charset.StandardCharsets;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.share.iotmsg.define.IoTMsgSenderType;

/**
 * Stand-in answers of the hubs and devices of one location ({@link HubStandIn}) to firmware
 * updates. A version request (GET CONFIG___VER_INFO_DEPRECATED, data the version type,
 * block 40 eid) is answered by a NOTIFY of the same extra and tid: data1 the type, block 71 the
 * device's version in ASCII. An update (SET_ACK CONFIG___OTA_INFO: block 04 the download path
 * "...path={productId}/rev{N}", block 40 eid) is acked; the device then asks the cloud's firmware
 * host which release that path brings and reports as itself (sender its uuid) to the app that
 * asked, in CONFIG___OTA_PROGRESS_INFO notifies (data1 the status, block 05 the progress or fail
 * code): 3 if it already runs that release, else 1 with 25, 50, 75 and 100 and then 0, now running
 * it; 2 with code 1 if the cloud has none. An unknown eid gets a failure ack.
 */
final class OtaAnswers {
    private static final String TAG = "OtaAnswers";
    private static final int OTA_DONE = 0;
    private static final int OTA_PROGRESS = 1;
    private static final int OTA_FAILED = 2;
    private static final int OTA_ALREADY = 3;

    private OtaAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.GET, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___VER_INFO_DEPRECATED, OtaAnswers::version);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___OTA_INFO, OtaAnswers::update);
    }

    private static void version(HubCommand cmd) {
        HubDevice device = cmd.hub.device(cmd.reader.readCheckEid());
        if (device == null) {
            cmd.nack(1);
            return;
        }
        IoTMsgBlockBuilder reply = cmd.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___VER_INFO_DEPRECATED);
        reply.writeMsgCmdData(cmd.data1(), 0);
        reply.addBlockVersion(device.firmVer.getBytes(StandardCharsets.US_ASCII));
        cmd.reply(reply);
    }

    private static void update(HubCommand cmd) {
        String download = cmd.reader.readCheckString();
        HubDevice device = cmd.hub.device(cmd.reader.readCheckEid());
        if (device == null || download == null || !download.contains("path=")) {
            cmd.nack(1);
            return;
        }
        cmd.ack();
        String release;
        try {
            String name = cmd.hub.latestFirmware(download.substring(download.indexOf("path=") + 5));
            release = name.substring(name.lastIndexOf('/') + 1);
        } catch (Exception e) {
            ILogR.D(TAG, "no release", download, e.getMessage());
            progress(cmd, device, OTA_FAILED, 1);
            return;
        }
        if (release.equals(device.firmVer)) {
            progress(cmd, device, OTA_ALREADY, 0);
            return;
        }
        for (int percent = 25; percent <= 100; percent += 25) {
            progress(cmd, device, OTA_PROGRESS, percent);
        }
        device.firmVer = release;
        progress(cmd, device, OTA_DONE, 100);
    }

    private static void progress(HubCommand cmd, HubDevice device, int status, int value) {
        IoTMsgBlockBuilder notify = new IoTMsgBlockBuilder(IoTMsgSenderType.DEVICE, ByteUtil.hexToBytes(device.uuid))
                .initMsg(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.CONFIG, IoTMsgCmdSectionExtra.CONFIG___OTA_PROGRESS_INFO, 0);
        notify.writeMsgCmdData(status, 0);
        notify.addBlockShort(value);
        cmd.reply(notify);
    }
}
