package rogo.iot.module.rogocoreimpl.app.ack.reply;

/**
 * A wifi device that waits for its configuration: its code (the ack id), mac, product id and
 * version.
 */
public class ReplyWifiDeviceWaitingCfgAck extends IReplyAck {
    private String code;
    private String mac;
    private String productId;
    private int version;

    public ReplyWifiDeviceWaitingCfgAck() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
