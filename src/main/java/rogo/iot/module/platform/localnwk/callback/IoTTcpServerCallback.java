/*
 * Told the listener's start result and port, then each received frame.
 */
package rogo.iot.module.platform.localnwk.callback;

public interface IoTTcpServerCallback {
    void onStartSuccess(int localPort);

    void onStartFailure();

    void onData(String ip, byte[] data);
}
