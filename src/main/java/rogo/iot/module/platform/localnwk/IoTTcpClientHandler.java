package rogo.iot.module.platform.localnwk;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * Sends one frame per connection to a peer on the local network: connect, write the frame, wait for the
 * one-byte ack (1 = taken), close. Sends run one after another on a background thread.
 */
public class IoTTcpClientHandler {
    private final String TAG = "IoTTcpClientHandler";
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int ACK_TIMEOUT = 1000;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IoTTcpClient");
        t.setDaemon(true);
        return t;
    });

    public void sendToLocal(String ip, int port, byte[] data, SuccessStatus successStatus) {
        executor.execute(() -> {
            boolean ok = false;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                socket.setSoTimeout(ACK_TIMEOUT);
                OutputStream output = socket.getOutputStream();
                output.write(data);
                output.flush();
                InputStream input = socket.getInputStream();
                ok = input.read() == 1;
            } catch (Exception e) {
                ILogR.E(TAG, "sendToLocal", ip, port, e);
            }
            ILogR.D(TAG, "sendToLocal", ip, port, ok);
            if (successStatus != null)
                successStatus.onStatus(ok);
        });
    }
}
