/*
 * Runs a TCP link to one device on the local network, in both directions. connect stores the
 * device and callback, then starts a background thread that opens a server socket on a free port.
 * Each incoming connection goes to a pool, and its bytes come back through onSocketDataReceived,
 * which parses the header and passes the fields to the callback. sendMsg writes the port of that
 * server into outgoing requests, opens a new socket to the device for each message and reads a
 * one-byte reply. Because sendMsg reads the device address and the port, connect must come first,
 * and replies need the server to be ready (onConnectionReady).
 */
package rogo.iot.share.directcore.wile.connection.lan;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.localnwk.tcp.SocketReceiverCallback;
import rogo.iot.module.platform.localnwk.tcp.SocketReceiverTask;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.directcore.wile.connection.WileDirectConnection;
import rogo.iot.share.directcore.wile.connection.WileDirectConnectionCallback;
import rogo.iot.share.iotmsg.IoTMsgBlockBase;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

public class WileDirectLanConnection implements WileDirectConnection, SocketReceiverCallback {
    private final String TAG = "WileDirectLanConnection";

    /**
     * Set only by connect; sendMsg takes the target IP and port from it on every send.
     */
    IoTDirectDeviceInfo smartConfigDevice;
    private ServerSocket socket;
    private Runnable runnable;
    private WileDirectConnectionCallback wileDirectConnectionCallback;

    @Override
    public void onSocketDataReceived(String fromIp, byte[] data) {
        try {
            ILogR.D(TAG, "onSocketDataReceived: ", ByteUtil.bytesToHex(data));
            // Byte 0 picks the message type; any type not listed is dropped without a callback.
            switch (data[IoTMsgBlockBase.INDEX_MSG_TYPE_0]) {
                case IoTMsgCmdType.SET_UNACK:
                case IoTMsgCmdType.SET_ACK:
                case IoTMsgCmdType.CONFIRM_SET_ACK_RECEIVED:
                case IoTMsgCmdType.GET:
                case IoTMsgCmdType.NOTIFY_MSG:
                case IoTMsgCmdType.NOTIFY_SUCCESS:
                case IoTMsgCmdType.NOTIFY_FAILURE:
                    // Sender id bytes follow the header, their count is at INDEX_SENDER_SIZE_10
                    int index = IoTMsgBlockBase.INDEX_SENDER_DATA_11;
                    // The size is read unsigned (0 to 255). For example, size 3 with bytes 0a 1b
                    // 2c at 11 to 13 gives a fromId of the three hex pieces joined together and
                    // leaves index at 14.
                    int senderSize = ByteUtil.getUByte2Int(data[IoTMsgBlockBase.INDEX_SENDER_SIZE_10]);
                    String fromId = "";
                    for (int i = 0; i < senderSize; i++) {
                        fromId += ByteUtil.byteToHex(data[index]);
                        index++;
                    }
                    // index is passed as the offset where the payload starts, just after the
                    // sender id; the transaction id is built from bytes 7 and 8.
                    wileDirectConnectionCallback.onWileDirectMsg(data[IoTMsgBlockBase.INDEX_MSG_TYPE_0],
                            data[IoTMsgBlockBase.INDEX_MSG_SECTION_1], data[IoTMsgBlockBase.INDEX_MSG_SECTION_EXTRA_2],
                            data[IoTMsgBlockBase.INDEX_SENDER_FROM_9], fromId, data,
                            ByteUtil.getUShort(data[IoTMsgBlockBase.INDEX_TID_7],
                                    data[IoTMsgBlockBase.INDEX_TID_8]), index);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Arrays too short for the header, or a callback that is still null, end up here and
            // are only logged.
            ILogR.E(TAG, "onSocketDataReceived", e);
        }
    }

    @Override
    public void connect(IoTDirectDeviceInfo ioTDirectDeviceInfo, WileDirectConnectionCallback wileDirectConnectionCallback) {
        smartConfigDevice = ioTDirectDeviceInfo;
        this.wileDirectConnectionCallback = wileDirectConnectionCallback;
        startSocket();
    }


    /**
     * Cleared only by close; both the accept loop and the delayed restart check it.
     */
    private boolean allowSocketRunning = false;

    private void startSocket() {
        // Set before taking the lock, so a pending delayed restart still sees the flag when it
        // runs.
        allowSocketRunning = true;
        synchronized (object) {
            // A pending restart keeps runnable non-null, so calls made during the 5 s wait return
            // here without starting a second server.
            if ((socket != null && !socket.isClosed()) || runnable != null) {
                ILogR.D(TAG, "already initSocket:1");
                return;
            }
            ILogR.D(TAG, "startSocket");
            final ExecutorService clientProcessingPool = Executors.newFixedThreadPool(10);
            runnable = () -> {
                try {
                    // Port 0 asks the system for any free port; localPort keeps it for sendMsg to
                    // put into requests.
                    socket = new ServerSocket(0);
                    localPort = socket.getLocalPort();
                    ILogR.D(TAG, "startSocket:", localPort);
                    isReady = true;
                    wileDirectConnectionCallback.onConnectionReady();
                    while (allowSocketRunning) {
                        Socket s = socket.accept();
                        ILogR.D(TAG, "socket:accept");
                        // Each accepted socket is read on one of the ten pooled threads, so a slow
                        // client does not block accept.
                        clientProcessingPool.submit(SocketReceiverTask.getSocketReceiverTask(s, this));
                    }
                } catch (Exception e) {
                    ILogR.E(TAG, "startSocket", e);
                    // close sets allowSocketRunning to false and runnable to null, so the
                    // exception that its socket.close causes does not schedule a restart.
                    if (allowSocketRunning && runnable != null) {
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception ex) {
                        }
                        // Clearing runnable first lets the startSocket guard pass again; this
                        // retry runs every 5000 ms for as long as opening or accepting keeps
                        // failing.
                        IoTPlatform.facRunnableHandler().postDelayed(() -> {
                            runnable = null;
                            startSocket();
                        }, 5000);
                    }
                } finally {
                    // Runs on every exit path, so each server thread's pool is shut down, and a
                    // restart builds a new pool.
                    clientProcessingPool.shutdown();
                }
            };
            Thread serverThread = new Thread(runnable);
            serverThread.start();
        }
    }

    private final Object object = new Object();
    private int localPort;
    private boolean isReady = false;

    private int countRetry = 0;

    @Override
    public void sendMsg(byte[] byteMessage) {
        ILogR.D(TAG, "sendMsg", ByteUtil.bytesToHex(byteMessage));
        new Thread(() -> {

            // The shared lock makes sends one at a time, so the countRetry and localPort stamping
            // of one message do not interleave with another.
            synchronized (object) {
                // These message types carry the local server port for the reply
                switch (byteMessage[IoTMsgBlockBase.INDEX_MSG_TYPE_0]) {
                    case IoTMsgCmdType.SET_UNACK:
                    case IoTMsgCmdType.SET_ACK:
                    case IoTMsgCmdType.GET:
                    case IoTMsgCmdType.NOTIFY_MSG:
                    case IoTMsgCmdType.NOTIFY_SUCCESS:
                    case IoTMsgCmdType.NOTIFY_FAILURE:
                        // The list here does not include CONFIRM_SET_ACK_RECEIVED, so such
                        // messages keep whatever bytes 5 and 6 already hold.
                        byteMessage[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_5] = ByteUtil.getUShortB0(localPort);
                        byteMessage[IoTMsgBlockBase.INDEX_TCP_UDP_PORT_6] = ByteUtil.getUShortB1(localPort);
                        break;
                    default:
                        break;
                }
                Socket clientSocket = null;
                OutputStream output = null;
                InputStream input = null;
                try {
                    clientSocket = new Socket(smartConfigDevice.getIp(), smartConfigDevice.getPort());
                    // The one-byte reply must arrive within 200 ms, otherwise read throws
                    // SocketTimeoutException and the catch block runs.
                    clientSocket.setSoTimeout(200);
                    output = clientSocket.getOutputStream();

                    output.write(byteMessage);
                    output.flush();

                    input = clientSocket.getInputStream();
                    // A reply of 1 counts as success and is only logged; 0, another value, or -1
                    // at end of stream is logged as false but not retried.
                    final int result = input.read();

                    final boolean isSuccess = result == 1;

                    ILogR.D(TAG, "send status: result = ", isSuccess);

                    output.close();
                    input.close();
                    clientSocket.close();
                    countRetry = 0;
                } catch (Exception e) {
                    ILogR.E(TAG, "send status", e);
                    try {

                        if (output != null) {
                            output.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                        if (clientSocket != null) {
                            clientSocket.close();
                        }
                    } catch (Exception ex) {
                    }
                    final boolean isTimeOutError = e instanceof SocketTimeoutException;
                    // The retry starts a new thread, which waits for this lock; countRetry is
                    // already 1 then, so a second failure stops there, and the next successful
                    // send resets it to 0.
                    if (countRetry == 0) {
                        countRetry++;
                        ILogR.D(TAG, "send retry");
                        sendMsg(byteMessage);
                    }
                }
            }

        }).start();
    }

    @Override
    public void close() {
        allowSocketRunning = false;
        // Clearing runnable lets a later connect start a new server.
        runnable = null;
        try {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
            socket = null;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public int payloadSize() {
        return 0;
    }

}
