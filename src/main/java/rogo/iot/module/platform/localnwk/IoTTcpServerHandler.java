/*
 * Runs a TCP listener on a port the system picks. startSocket opens it under the lock, reports the
 * port through the callback and starts a daemon thread that accepts connections. That thread hands
 * each socket to a pooled receiver task, whose frames reach onData. stopSocket closes the socket,
 * which ends the accept loop with an exception; a later startSocket opens a new port.
 */
package rogo.iot.module.platform.localnwk;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;
import rogo.iot.module.platform.localnwk.tcp.SocketReceiverTask;

/**
 * TCP server on an ephemeral port for frames from the local network: each connection carries one frame,
 * which is acked with the byte 1 and handed to {@link IoTTcpServerCallback#onData}.
 */
public class IoTTcpServerHandler {
    private final String TAG = "IoTTcpServerHandler";

    private final IoTTcpServerCallback callback;
    private final ExecutorService receivers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IoTTcpReceiver");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket serverSocket;

    public IoTTcpServerHandler(IoTTcpServerCallback callback) {
        this.callback = callback;
    }

    /** Starts listening unless already listening. */
    public void startSocket() {
        ServerSocket server;
        // The check and the open share one lock, so concurrent calls open at most one socket;
        // onStartSuccess runs after the lock is released.
        synchronized (this) {
            if (serverSocket != null && !serverSocket.isClosed()) {
                ILogR.D(TAG, "startSocket: already listening", serverSocket.getLocalPort());
                return;
            }
            try {
                // Port 0 lets the system choose a free port, read back with getLocalPort.
                serverSocket = new ServerSocket(0);
            } catch (Exception e) {
                ILogR.E(TAG, "startSocket", e);
                serverSocket = null;
                callback.onStartFailure();
                return;
            }
            // Copied to a local so the accept thread keeps its own socket even if stopSocket
            // clears the field.
            server = serverSocket;
        }
        Thread acceptThread = new Thread(() -> acceptLoop(server), "IoTTcpServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
        ILogR.D(TAG, "startSocket", server.getLocalPort());
        callback.onStartSuccess(server.getLocalPort());
    }

    /** Stops listening; startSocket listens again. */
    public synchronized void stopSocket() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (Exception e) {
            ILogR.E(TAG, "stopSocket", e);
        }
        serverSocket = null;
    }

    private void acceptLoop(ServerSocket server) {
        try {
            while (true) {
                Socket s = server.accept();
                receivers.submit(SocketReceiverTask.getSocketReceiverTask(s, callback::onData));
            }
        } catch (Exception e) {
            ILogR.E(TAG, "accept", e);
        } finally {
            try {
                // Releases the socket when accept fails for any reason other than stopSocket.
                server.close();
            } catch (Exception ignored) {
            }
        }
    }
}
