/*
 * Starts one embedded Moquette broker per class, listening only on a TLS port with a self-signed
 * certificate made by the JDK's keytool, and drives two IoTMqttHandler clients against it. Client
 * a reports connection states into a queue, and every delivered message or subscribe error goes
 * into msgs as a string, so tests poll with timeouts. Clients are closed after each test while the
 * broker stays up. The cases cover topic wildcards, publishing before connect with and without
 * queueing, reconnecting and resubscribing after the broker drops the client, and refusing a
 * certificate other than the broker's.
 */
package rogo.iot.module.platform.mqtt;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.moquette.broker.Server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** IoTMqttHandler against an embedded Moquette broker over TLS, trusting a certificate made for the test. */
class IoTMqttHandlerTest {
    /**
     * One password for every keystore and key made here, which the broker config reads back.
     */
    private static final String PASS = "changeit";

    @TempDir
    static Path dir;
    static Server broker;
    static String uri;
    static String brokerPem;

    private final IoTMqttHandler a = new IoTMqttHandler();
    private final IoTMqttHandler b = new IoTMqttHandler();
    private final BlockingQueue<IoTMqttStatus> statusA = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> msgs = new LinkedBlockingQueue<>();
    private final IoTMqttSubcribeCallback collect = new IoTMqttSubcribeCallback() {
        @Override
        public void onMqttMsg(String topic, byte[] message) {
            msgs.add(topic + "=" + new String(message));
        }

        @Override
        public void onSubcribeError(String topic, String error) {
            // Subscribe failures land in the same queue, so an unexpected error shows up as a
            // mismatched message.
            msgs.add("error:" + topic);
        }
    };

    @BeforeAll
    static void startBroker() throws Exception {
        brokerPem = makeCert("broker");
        int port;
        // Borrows a free port number; the socket is closed before the broker binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", String.valueOf(port));
        // Reads the broker.p12 keystore that makeCert("broker") has just written.
        config.setProperty("jks_path", dir.resolve("broker.p12").toString());
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", PASS);
        config.setProperty("key_manager_password", PASS);
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("data_path", dir.resolve("data").toString());
        broker = new Server();
        broker.startServer(config);
        uri = "ssl://127.0.0.1:" + port;
    }

    @AfterAll
    static void stopBroker() {
        broker.stopServer();
    }

    @AfterEach
    void closeClients() {
        a.close();
        b.close();
    }

    /** Makes a self-signed key pair for 127.0.0.1 in name.p12 and returns its certificate as PEM. */
    static String makeCert(String name) throws Exception {
        // keytool from the running JDK, so no PATH lookup is needed.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        File store = dir.resolve(name + ".p12").toFile();
        File pem = dir.resolve(name + ".pem").toFile();
        run(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-rfc", "-alias", name, "-keystore", store.getPath(), "-storepass", PASS,
                "-file", pem.getPath());
        return Files.readString(pem.toPath());
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A non-zero exit fails the test, with keytool's merged output as the message.
        assertEquals(0, p.waitFor(), out);
    }

    private void connectA() throws Exception {
        a.registerConnectionCallback(statusA::add);
        // The last argument is the PEM the client trusts; here it is the broker's own certificate.
        a.connect("app-a", uri, "user", "code", brokerPem);
        assertEquals(IoTMqttStatus.Connected, statusA.poll(10, TimeUnit.SECONDS));
        assertTrue(a.isReady());
    }

    @Test
    void subscribePublishAndReceiveByTopicFilter() throws Exception {
        connectA();
        a.subcribeTopic("ep/p/app/u/+", collect);
        a.subcribeTopic("ep/p/usr/u/#", collect);
        // Gives the subscriptions time to reach the broker before publishing, since subscribing
        // reports no completion to the test.
        Thread.sleep(300);

        assertTrue(a.publishMsg("ep/p/app/u/nfy", "one".getBytes(), false));
        assertEquals("ep/p/app/u/nfy=one", msgs.poll(5, TimeUnit.SECONDS));
        assertTrue(a.publishMsg("ep/p/usr/u/rpt/state", "two".getBytes(), false));
        assertEquals("ep/p/usr/u/rpt/state=two", msgs.poll(5, TimeUnit.SECONDS));
        assertTrue(a.publishMsg("ep/p/other", "three".getBytes(), false));
        // ep/p/other matches neither filter, so nothing should arrive.
        assertNull(msgs.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void queuedMessageIsSentOnceConnected() throws Exception {
        connectA();
        a.subcribeTopic("q/#", collect);
        Thread.sleep(300);

        assertFalse(b.isReady());
        // Not connected and not queued: publish returns false and the message is dropped, while
        // with true it is held until connect.
        assertFalse(b.publishMsg("q/lost", "x".getBytes(), false));
        assertTrue(b.publishMsg("q/kept", "y".getBytes(), true));
        b.connect("app-b", uri, "user", "code", brokerPem);
        // a receives y, so b sent it after connecting, and the unqueued message does not come
        // first.
        assertEquals("q/kept=y", msgs.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void reconnectsAndResubscribesAfterTheLinkDrops() throws Exception {
        connectA();
        a.subcribeTopic("r/+", collect);
        Thread.sleep(300);

        // The broker drops the client by its id, app-a, and the handler should report
        // ConnectionLost, then Connected again without help from the test.
        broker.disconnectClient("app-a");
        assertEquals(IoTMqttStatus.ConnectionLost, statusA.poll(5, TimeUnit.SECONDS));
        assertEquals(IoTMqttStatus.Connected, statusA.poll(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        // The test never repeats the r/+ subscription, so this message arriving shows that the
        // handler resubscribed.
        assertTrue(a.publishMsg("r/1", "back".getBytes(), false));
        assertEquals("r/1=back", msgs.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void untrustedCertificateIsRefused() throws Exception {
        String otherPem = makeCert("other");
        a.registerConnectionCallback(statusA::add);
        // This trusts a certificate the broker does not present, so the handshake fails and the
        // handler reports ConnectionLost instead of Connected.
        a.connect("app-a", uri, "user", "code", otherPem);
        assertEquals(IoTMqttStatus.ConnectionLost, statusA.poll(10, TimeUnit.SECONDS));
        assertFalse(a.isReady());
    }
}
