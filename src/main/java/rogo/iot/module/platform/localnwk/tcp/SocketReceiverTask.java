package rogo.iot.module.platform.localnwk.tcp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import rogo.iot.module.platform.ILogR;

/**
 * Reads one frame from an accepted socket, acks it with the byte 1, closes the socket and hands the frame on.
 * Frames carry no length: the senders write one frame, keep the socket open and wait (200 ms) for the ack,
 * so the frame ends when the peer half-closes or when nothing more arrives for a short idle time.
 */
public class SocketReceiverTask implements Runnable {
    private static final String TAG = "SocketReceiverTask";
    private static final int FIRST_READ_TIMEOUT = 5000;
    private static final int IDLE_TIMEOUT = 50;

    private final Socket socket;
    private final SocketReceiverCallback callback;

    private SocketReceiverTask(Socket socket, SocketReceiverCallback callback) {
        this.socket = socket;
        this.callback = callback;
    }

    public static SocketReceiverTask getSocketReceiverTask(Socket socket, SocketReceiverCallback callback) {
        return new SocketReceiverTask(socket, callback);
    }

    @Override
    public void run() {
        String fromIp = socket.getInetAddress().getHostAddress();
        byte[] data;
        try (Socket s = socket) {
            InputStream input = s.getInputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            s.setSoTimeout(FIRST_READ_TIMEOUT);
            try {
                int n;
                while ((n = input.read(buf)) > 0) {
                    frame.write(buf, 0, n);
                    s.setSoTimeout(IDLE_TIMEOUT);
                }
            } catch (SocketTimeoutException e) {
                // idle: the frame is complete
            }
            data = frame.toByteArray();
            if (data.length == 0)
                return;
            OutputStream output = s.getOutputStream();
            output.write(1);
            output.flush();
        } catch (Exception e) {
            ILogR.E(TAG, "receive", fromIp, e);
            return;
        }
        callback.onSocketDataReceived(fromIp, data);
    }
}
