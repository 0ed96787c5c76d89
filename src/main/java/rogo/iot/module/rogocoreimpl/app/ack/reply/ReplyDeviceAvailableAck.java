package rogo.iot.module.rogocoreimpl.app.ack.reply;

/**
 * Reply of a gateway or hub to an availability check. data1 and data2 are the raw data bytes of
 * the reply (IR hub check); they are 0 for the other checks.
 */
public class ReplyDeviceAvailableAck extends IReplyAck {
    private String devId;
    private byte data1;
    private byte data2;

    public ReplyDeviceAvailableAck(String devId) {
        this.devId = devId;
    }

    public ReplyDeviceAvailableAck(String devId, byte data1, byte data2) {
        this.devId = devId;
        this.data1 = data1;
        this.data2 = data2;
    }

    public String getDevId() {
        return devId;
    }

    public byte getData1() {
        return data1;
    }

    public byte getData2() {
        return data2;
    }
}
