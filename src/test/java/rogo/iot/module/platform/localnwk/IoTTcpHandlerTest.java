/*
 * Runs an IoTTcpServerHandler and an IoTTcpClientHandler over the loopback interface. The server
 * callback pushes each start result and each received frame into blocking queues, so the tests
 * wait with timeouts instead of sleeping. One test sends a frame to the listening server and
 * expects a true status and the same bytes with the sender's IP. The other sends to a port that
 * was just freed and expects false.
 */
package rogo.iot.module.platform.localnwk;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IoTTcpHandlerTest {

    /**
     * -1 marks a start failure, so a failed start still wakes the waiting test instead of leaving
     * it to time out.
     */
    private final BlockingQueue<Integer> ports = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(4);
    private final IoTTcpServerHandler server = new IoTTcpServerHandler(new IoTTcpServerCallback() {
        @Override
        public void onStartSuccess(int localPort) {
            ports.add(localPort);
        }

        @Override
        public void onStartFailure() {
            ports.add(-1);
        }

        @Override
        public void onData(String ip, byte[] data) {
            received.add(new Object[]{ip, data});
        }
    });

    @Test
    void frameGoesFromClientToServerAndIsAcked() throws Exception {
        server.startSocket();
        // A second start while listening must not report again, so the queue holds exactly one
        // port.
        server.startSocket(); // already listening: nothing new
        int port = ports.poll(2, TimeUnit.SECONDS);
        assertTrue(port > 0);
        assertEquals(0, ports.size());

        byte[] frame = {9, 1, 2, 3, 4, 0, 0, 0, 7, 1, 2, (byte) 0xAB, (byte) 0xCD, 42};
        BlockingQueue<Boolean> status = new ArrayBlockingQueue<>(1);
        new IoTTcpClientHandler().sendToLocal("127.0.0.1", port, frame, status::add);

        assertEquals(Boolean.TRUE, status.poll(3, TimeUnit.SECONDS));
        Object[] got = received.poll(3, TimeUnit.SECONDS);
        assertEquals("127.0.0.1", got[0]);
        // The server hands the whole frame over unchanged, byte for byte as the client sent it.
        assertArrayEquals(frame, (byte[]) got[1]);
    }

    @Test
    void sendToAClosedPortReportsFailure() throws Exception {
        int port;
        // Binds a free port and closes it at once, leaving a port with no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        BlockingQueue<Boolean> status = new ArrayBlockingQueue<>(1);
        new IoTTcpClientHandler().sendToLocal("127.0.0.1", port, new byte[]{9, 0, 0}, status::add);
        // A refused connection reports false through the status callback instead of throwing.
        assertEquals(Boolean.FALSE, status.poll(5, TimeUnit.SECONDS));
    }
}
