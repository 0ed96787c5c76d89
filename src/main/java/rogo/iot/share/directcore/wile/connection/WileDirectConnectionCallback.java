/*
 * Events from a WileDirectConnection: each incoming message split into header fields, and whether
 * the connection became ready or failed.
 */
package rogo.iot.share.directcore.wile.connection;

public interface WileDirectConnectionCallback {
    void onWileDirectMsg(byte msgType, byte section, byte sectionExtra,byte fromType, String fromId, byte[] datas, int tid, int indexData);

    void onConnectionReady();

    void onConnectionFailure();
}
