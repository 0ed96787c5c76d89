package rogo.iot.standin.hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.utils.ByteUtil;

/**
 * Stand-in for the LAN side of a location's gateway ({@link HubStandIn}), or of another peer the SDK
 * finds by mDNS (a Wile-direct device waiting for setup). It announces itself by mDNS (JmDNS) as
 * the SDK browses: for the hubs of its location, service type _{location id}._tcp.local., instance
 * name 01_{gateway uuid} (RogoAppServiceBase takes the ids after "01" for devices at that address
 * and port), on the address the SDK's browser picks (IoTMDnsDiscoveryHandler.pickAddress). On its
 * TCP port each connection carries one frame from an app, which keeps the socket open for the ack:
 * a short pause ends the frame, it is acked with the byte 1 and answered by the peer (the gateway
 * answers it as a command on its topic).
 * Replies go to the sending app's TCP server (the address the frame came from, the port in its
 * bytes 5-6), one frame per connection with this port in bytes 5-6, each acked by the app with 1;
 * state reports go to every app heard from so.
 */
public final class HubLan {
    private static final String TAG = "HubLan";
    private static final int FIRST_READ_TIMEOUT = 5000;
    private static final int IDLE_TIMEOUT = 50;
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int ACK_TIMEOUT = 2000;

    /** Answers a frame: the frame, and where its replies go. */
    private final BiConsumer<byte[], Consumer<byte[]>> peer;
    private final ServerSocket server = new ServerSocket(0);
    /** The apps heard from: app id to its TCP server. */
    private final Map<String, InetSocketAddress> apps = new ConcurrentHashMap<>();
    private final ExecutorService receivers = Executors.newCachedThreadPool(HubLan::daemon);
    /** One after another, so an app gets the replies in the order they were made. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(HubLan::daemon);
    private JmDNS jmDNS;
    /** The frames taken from apps. */
    private final AtomicInteger received = new AtomicInteger();

    private HubLan(BiConsumer<byte[], Consumer<byte[]>> peer) throws IOException {
        this.peer = peer;
    }

    /** The address mDNS uses, as the SDK picks it (IoTMDnsDiscoveryHandler.pickAddress), or null if none. */
    public static InetAddress lanAddress() throws Exception {
        return IoTMDnsDiscoveryHandler.pickAddress();
    }

    /** The gateway answers on the LAN too: listening, then announced. */
    public static HubLan start(HubStandIn hub) throws Exception {
        hub.lan = start("_" + hub.locationId + "._tcp.local.", "01_" + hub.gateway().uuid, "gateway", hub::dispatchLan);
        return hub.lan;
    }

    /** A peer on the LAN: listening, then announced as that service type and instance name from that host. */
    public static HubLan start(String type, String name, String host, BiConsumer<byte[], Consumer<byte[]>> peer) throws Exception {
        InetAddress address = lanAddress();
        if (address == null) {
            throw new IllegalStateException("no multicast interface for mDNS");
        }
        HubLan lan = new HubLan(peer);
        Thread accept = daemon(lan::accept);
        accept.start();
        lan.jmDNS = JmDNS.create(address, host);
        lan.jmDNS.registerService(ServiceInfo.create(type, name, lan.server.getLocalPort(), ""));
        return lan;
    }

    /** How many frames apps have sent it. */
    public int received() {
        return received.get();
    }

    /** A state report to every app heard from. */
    void sendToApps(byte[] message) {
        for (InetSocketAddress app : apps.values()) {
            send(app, message);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                receivers.execute(() -> receive(socket));
            }
        } catch (IOException e) {
            ILogR.E(TAG, "accept", e);
        }
    }

    private void receive(Socket socket) {
        byte[] frame;
        try (Socket s = socket) {
            InputStream input = s.getInputStream();
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            s.setSoTimeout(FIRST_READ_TIMEOUT);
            try {
                for (int n; (n = input.read(buf)) > 0; ) {
                    read.write(buf, 0, n);
                    s.setSoTimeout(IDLE_TIMEOUT);
                }
            } catch (SocketTimeoutException e) {
                // the app waits for the ack: the frame is complete
            }
            frame = read.toByteArray();
            if (frame.length < 11) {
                return;
            }
            received.incrementAndGet();
            OutputStream output = s.getOutputStream();
            output.write(1);
            output.flush();
        } catch (IOException e) {
            ILogR.E(TAG, "receive", e);
            return;
        }
        int port = ByteUtil.getUShort(frame[5], frame[6]);
        if (port == 0) {
            return;
        }
        InetSocketAddress app = new InetSocketAddress(socket.getInetAddress(), port);
        apps.put(ByteUtil.bytesToHex(Arrays.copyOfRange(frame, 11, 11 + (frame[10] & 0xFF))), app);
        peer.accept(frame, reply -> send(app, reply));
    }

    private void send(InetSocketAddress app, byte[] message) {
        byte[] frame = message.clone();
        frame[5] = ByteUtil.getUShortB0(server.getLocalPort());
        frame[6] = ByteUtil.getUShortB1(server.getLocalPort());
        sender.execute(() -> {
            try (Socket s = new Socket()) {
                s.connect(app, CONNECT_TIMEOUT);
                s.setSoTimeout(ACK_TIMEOUT);
                OutputStream output = s.getOutputStream();
                output.write(frame);
                output.flush();
                if (s.getInputStream().read() != 1) {
                    ILogR.E(TAG, "not acked", app);
                }
            } catch (IOException e) {
                ILogR.E(TAG, "send", app, e);
            }
        });
    }

    private static Thread daemon(Runnable runnable) {
        Thread t = new Thread(runnable, TAG);
        t.setDaemon(true);
        return t;
    }
}
