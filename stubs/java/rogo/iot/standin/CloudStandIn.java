package rogo.iot.standin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.standin.cloud.CloudAccounts;
import rogo.iot.standin.cloud.CloudData;
import rogo.iot.standin.cloud.CloudServer;

/**
 * Starts the stand-ins for the cloud and the MQTT broker on 127.0.0.1: the stand-in cloud
 * ({@link CloudServer} with {@link CloudAccounts} and {@link CloudData}) and a Moquette broker with
 * TLS only, on a certificate made at start for 127.0.0.1/localhost, that lets in the users the
 * cloud stand-in knows and the hubs given a login ({@link #hubLogin}). The app key it serves is
 * the one registered at start.
 */
public class CloudStandIn {
    /** Host part the app info hands out for the broker; the SDK reaches it through the setting. */
    public static final String MQTT_URL = "mqtt.standin";
    private static final String PASS = "changeit";

    private final Path dir;
    private final Server broker;
    private final CloudServer server;
    private final CloudAccounts accounts;
    private final int mqttPort;
    private final String mqttCert;
    /** Broker logins of the hubs (rogo.iot.standin.hub): hub id to the password made for it. */
    private final Map<String, String> hubLogins;

    private CloudStandIn(Path dir, Server broker, CloudServer server, CloudAccounts accounts, int mqttPort, String mqttCert,
            Map<String, String> hubLogins) {
        this.dir = dir;
        this.broker = broker;
        this.server = server;
        this.accounts = accounts;
        this.mqttPort = mqttPort;
        this.mqttCert = mqttCert;
        this.hubLogins = hubLogins;
    }

    /** Ports 0 take any free port. */
    public static CloudStandIn start(int httpPort, int mqttPort, String appKey, String appSecret, String partnerId) throws Exception {
        Path dir = Files.createTempDirectory("cloud-stand-in");
        String certPem = makeCert(dir);
        if (mqttPort == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                mqttPort = s.getLocalPort();
            }
        }
        CloudServer server = new CloudServer(httpPort);
        CloudAccounts accounts = new CloudAccounts(server, MQTT_URL, mqttPort, certPem);
        accounts.registerApp(appKey, appSecret, partnerId);
        new CloudData(server, accounts);

        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "disabled");
        config.setProperty("ssl_port", String.valueOf(mqttPort));
        config.setProperty("jks_path", dir.resolve("broker.p12").toString());
        config.setProperty("key_store_type", "pkcs12");
        config.setProperty("key_store_password", PASS);
        config.setProperty("key_manager_password", PASS);
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("data_path", dir.resolve("data").toString());
        Server broker = new Server();
        Map<String, String> hubLogins = new ConcurrentHashMap<>();
        broker.startServer(new MemoryConfig(config), null, null,
                (clientId, user, password) -> password != null
                        && (accounts.checkMqttLogin(user, new String(password, StandardCharsets.UTF_8))
                        || new String(password, StandardCharsets.UTF_8).equals(hubLogins.get(user))),
                null);
        server.setPublisher((topic, payload) -> broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .payload(Unpooled.wrappedBuffer(payload)).build(), "cloud-stand-in"));
        server.start();
        return new CloudStandIn(dir, broker, server, accounts, mqttPort, certPem, hubLogins);
    }

    /** The stand-in cloud's URL: the value of the setting rogo.iot.cloud.url. */
    public String url() {
        return server.url();
    }

    public CloudAccounts accounts() {
        return accounts;
    }

    /** For a hub of the user: a REST token of the user, as the user's app hands its hubs. */
    public String issueToken(String userId) {
        return server.issueToken(userId);
    }

    /** For a hub: a broker login of its own, its id with the password returned. */
    public String hubLogin(String hubId) {
        return hubLogins.computeIfAbsent(hubId, id -> UUID.randomUUID().toString());
    }

    /** The broker's TLS port on 127.0.0.1 and its certificate (PEM). */
    public int mqttPort() {
        return mqttPort;
    }

    public String mqttCert() {
        return mqttCert;
    }

    public void stop() {
        server.stop();
        broker.stopServer();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a leftover temp folder does no harm
        }
    }

    /** Args or system properties: http port, MQTT port, app key, app secret, partner id. */
    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(arg(args, 0, "standin.http.port", "8080"));
        int mqttPort = Integer.parseInt(arg(args, 1, "standin.mqtt.port", "8883"));
        String appKey = arg(args, 2, "standin.app.key", "example-app-key");
        String appSecret = arg(args, 3, "standin.app.secret", "example-app-secret");
        String partnerId = arg(args, 4, "standin.partner.id", "example");
        CloudStandIn standIn = start(httpPort, mqttPort, appKey, appSecret, partnerId);
        System.out.println("Stand-in cloud at " + standIn.url() + ", broker on ssl://127.0.0.1:" + mqttPort
                + ", app key " + appKey + ", secret " + appSecret + ", partner " + partnerId);
        System.out.println("Run the app with -D" + IoTHttpRequestBase.CLOUD_URL_SETTING + "=" + standIn.url());
        Thread.currentThread().join();
    }

    private static String arg(String[] args, int i, String property, String defaultValue) {
        return args.length > i ? args[i] : System.getProperty(property, defaultValue);
    }

    /** Makes a self-signed key pair for 127.0.0.1 in dir/broker.p12 and returns its certificate as PEM. */
    private static String makeCert(Path dir) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String store = dir.resolve("broker.p12").toString();
        String pem = dir.resolve("broker.pem").toString();
        run(keytool, "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", store, "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-rfc", "-alias", "broker", "-keystore", store, "-storepass", PASS, "-file", pem);
        return Files.readString(Path.of(pem));
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException(String.join(" ", cmd) + ": " + out);
    }
}
