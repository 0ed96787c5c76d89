package rogo.iot.share.directcore.wile.connection;

public interface WileDirectConnectionCallback {
    void onWileDirectMsg(byte section, byte sectionExt, byte command,byte msgData3, String mac, byte[] datas, int rssi, int connectType);

    void onConnectionReady();

    void onConnectionFailure();
}
