/*
 * Serves a loopback HTTP endpoint that answers only GET on the device-info path, with a fixed XML
 * body built from the constructor's values, behind MD5 digest authentication. Each 401 puts a
 * fresh 128-bit nonce into a shared set. authorized() accepts a request only when all of these
 * hold: the nonce is in that set, the uri parameter equals the request URI, and the response
 * matches an MD5 digest computed with or without qop auth.
 */
package rogo.iot.standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an IP camera on the LAN (a plain replacement, not a real camera): an HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers GET /ISAPI/System/deviceInfo with its
 * device info as XML, behind HTTP digest authentication (RFC 7616, MD5, qop "auth") with the user
 * and password it is started with. Any other request is a 404; a missing or wrong login a 401 with
 * a fresh challenge.
 */
public class IpCameraStandIn {
    public static final String DEVICE_INFO = "/ISAPI/System/deviceInfo";
    private static final String REALM = "IP Camera";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final HttpServer server;
    private final String user;
    private final String password;
    private final String model;
    private final String serialNumber;
    private final String mac;
    private final String firmware;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    /** Port 0 takes any free port. */
    public IpCameraStandIn(int port, String user, String password, String model, String serialNumber, String mac, String firmware) throws IOException {
        this.user = user;
        this.password = password;
        this.model = model;
        this.serialNumber = serialNumber;
        this.mac = mac;
        this.firmware = firmware;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorized(exchange)) {
                String nonce = new BigInteger(128, RANDOM).toString(16);
                nonces.add(nonce);
                exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM
                        + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(DEVICE_INFO)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<DeviceInfo version=\"2.0\" xmlns=\"http://www.isapi.org/ver20/XMLSchema\">\n"
                    + "<deviceName>IP CAMERA</deviceName>\n"
                    + "<model>" + model + "</model>\n"
                    + "<serialNumber>" + serialNumber + "</serialNumber>\n"
                    + "<macAddress>" + mac + "</macAddress>\n"
                    + "<firmwareVersion>" + firmware + "</firmwareVersion>\n"
                    + "<deviceType>IPCamera</deviceType>\n"
                    + "</DeviceInfo>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Checks the Authorization header's digest response against the user and password (RFC 7616 3.4.1). */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String nonce = p.get("nonce");
        if (!user.equals(p.get("username")) || !REALM.equals(p.get("realm")) || nonce == null || !nonces.contains(nonce)
                || !exchange.getRequestURI().toString().equals(p.get("uri"))) {
            return false;
        }
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        String expected = "auth".equals(p.get("qop"))
                ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response"));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
