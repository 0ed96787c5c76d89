package rogo.iot.module.rogocoreimpl.app.ack.reply;

/**
 * Firmware version reported by a device, e.g. "1.2.3".
 */
public class ReplyFirmwareInfoAck extends IReplyAck {
    private String versionCode;

    public ReplyFirmwareInfoAck(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionCode() {
        return versionCode;
    }
}
