/*
 * Transport used by the Wile direct handlers: connect with a callback, send raw bytes, check
 * readiness, get the per-write payload size, and close.
 */
package rogo.iot.share.directcore.wile.connection;

import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;

public interface WileDirectConnection {
    void connect(IoTDirectDeviceInfo wileDirectDevice,WileDirectConnectionCallback wileDirectConnectionCallback);

    void sendMsg(byte[] datas);

    boolean isReady();

    void close();

    int payloadSize();
}
