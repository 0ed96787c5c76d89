/*
 * Receives one complete, acked frame with the sender's IP address.
 */
package rogo.iot.module.platform.localnwk.tcp;

public interface SocketReceiverCallback {
    void onSocketDataReceived(String fromIp, byte[] data);
}
