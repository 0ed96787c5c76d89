package rogo.iot.standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Stand-in for the cloud (a plain replacement, not the real service): an HTTP server on the
 * JDK's com.sun.net.httpserver that answers the open API, the REST API, the partner OTP server
 * and the identity endpoints the SDK calls. The SDK reaches it through the setting
 * rogo.iot.cloud.url: requests for the code's hosts arrive as /{host}/{path}; the REST root it
 * hands out in the base info is {@link #API}.
 */
public class CloudServer {
    /** Path prefix of the open API (CloudUrl.OPEN_API_ROOT_URL, production and staging). */
    public static final String OPEN = "/openapi.vendor.example/api/v1/";
    public static final String OPEN_STAGING = "/staging.openapi.vendor.example/api/v1/";
    /** Path prefix of the REST API (CloudUrl.ROOTURL, from the base info). */
    public static final String API = "/api/";

    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** One request: path is what follows the route's prefix. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;
        /** The user of the bearer token, or null when the request carries no known token. */
        public final String userId;

        Req(String method, String path, Map<String, String> query, Map<String, String> headers, String body, String userId) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.userId = userId;
        }

        public JsonElement json() {
            return body == null || body.isEmpty() ? null : JsonParser.parseString(body);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;

        private Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /** 200 with a JSON body: a String is sent as it is, anything else through Gson. */
        public static Reply ok(Object json) {
            return new Reply(200, json instanceof String ? (String) json : GSON.toJson(json));
        }

        public static Reply error(int status, String message) {
            HashMap<String, Object> body = new HashMap<>();
            body.put("message", message);
            return new Reply(status, GSON.toJson(body));
        }
    }

    public static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private volatile BiConsumer<String, byte[]> publisher = (topic, payload) -> { };

    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:{port}/ : the value of the setting rogo.iot.cloud.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Routes METHOD and every path under prefix (the longest matching prefix wins). */
    public void route(String method, String prefix, Handler handler) {
        routes.put(method + " " + prefix, handler);
    }

    /** A new bearer token for the user. */
    public String issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The broker's publish, set by the runner; change events go out through it. */
    public void setPublisher(BiConsumer<String, byte[]> publisher) {
        this.publisher = publisher;
    }

    public void publish(String topic, byte[] payload) {
        publisher.accept(topic, payload);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Handler handler = null;
            String prefix = "";
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                String key = route.getKey();
                String routePrefix = key.substring(key.indexOf(' ') + 1);
                if (key.startsWith(method + " ") && path.startsWith(routePrefix) && routePrefix.length() > prefix.length()) {
                    handler = route.getValue();
                    prefix = routePrefix;
                }
            }
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            String auth = headers.get("authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            if (handler == null) {
                reply = Reply.error(404, "no route " + method + " " + path);
            } else {
                Req req = new Req(method, path.substring(prefix.length()), query(exchange.getRequestURI().getRawQuery()), headers, body, userOfToken(token));
                try {
                    reply = handler.handle(req);
                } catch (Exception e) {
                    reply = Reply.error(400, String.valueOf(e));
                }
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
