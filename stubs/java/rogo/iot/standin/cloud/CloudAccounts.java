/*
 * Keeps apps, accounts, OTPs and token maps in memory and registers every handler on the given
 * CloudServer in the constructor. Open routes, under both the normal and staging prefixes, need an
 * x-appkey and x-appsecret pair added by registerApp. REST routes need a bearer token that
 * resolves to a known account. Identity, homegraph and partner routes check their own keys or
 * tokens. These are consumed when used: custom login tokens on exchange, account OTPs on verify,
 * partner OTPs on verify-otp, and cloud-config codes on their first correct fetch. Extra-info
 * changes are published as EUXU events on the user's event topic.
 */
package rogo.iot.standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.standin.cloud.CloudServer.Reply;
import rogo.iot.standin.cloud.CloudServer.Req;

/**
 * Stand-in for the sign-in side of the cloud (a plain replacement, not the real services): the
 * accounts (sign-up, OTP verify, sign-in, forgot, disable), the app registry (base info, app
 * info), the token services (token exchange, custom tokens, id-token refresh and renewal, the
 * homegraph token and agent-user delete), the user's extra info, the cloud-config codes and the
 * partner OTP server. Everything lives in memory; it makes accounts, OTPs and tokens itself, and
 * accepts only the app keys registered with it.
 */
public class CloudAccounts {
    /** MQTT endpoint handed out in the app info and the user extra info. */
    static final String ENDPOINT = "standin";
    private static final String REFRESH = "/securetoken.googleapis.com/v1/token";
    private static final String RENEW = "/voicefulfillment.iot-vendor.example/api/v1/authen/user/renewtoken";
    private static final String HOMEGRAPH_TOKEN = "/voicefulfillment.iot-vendor.example/ga/homegraph";
    private static final String HOMEGRAPH_TOKEN_STAGING = "/staging.voicefulfillment.iot-vendor.example/ga/homegraph";
    private static final String AGENT_USERS = "/homegraph.googleapis.com/v1/agentUsers/";
    private static final String PARTNER = "/partner.vendor.example/api/v1/client/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class App {
        final String secret;
        final String partnerId;
        final String authApiKey = hex(16);

        App(String secret, String partnerId) {
            this.secret = secret;
            this.partnerId = partnerId;
        }
    }

    private static final class Account {
        final String userId = hex(12);
        final String uuid = UUID.randomUUID().toString();
        final String code = hex(16);
        final String syncId = hex(12);
        final String createdAt = TimeUtil.getTimeString(new Date(), "UTC");
        final Map<String, Object> extraInfo = new ConcurrentHashMap<>();
        final Map<String, Map<String, Object>> partnerInfo = new ConcurrentHashMap<>();
        List<String> names;
        String password;
        boolean verified;
        int userMode;
        String partnerId;
        String otp;
        String updatedAt = createdAt;
    }

    private static final class CloudConfig {
        final String verifyId;
        final JsonElement config;
        final long expireAt;

        CloudConfig(String verifyId, JsonElement config, long expireAt) {
            this.verifyId = verifyId;
            this.config = config;
            this.expireAt = expireAt;
        }
    }

    private interface AppHandler {
        Reply handle(Req req, App app) throws Exception;
    }

    private interface UserHandler {
        Reply handle(Req req, Account account) throws Exception;
    }

    private final CloudServer server;
    private final Map<String, Object> mqttHost = new LinkedHashMap<>();
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Username, email and phone of every account. */
    private final Map<String, Account> byName = new ConcurrentHashMap<>();
    private final Map<String, Account> otps = new ConcurrentHashMap<>();
    private final Map<String, String> phoneOtps = new ConcurrentHashMap<>();
    private final Map<String, String> lastOtps = new ConcurrentHashMap<>();
    private final Map<String, String> customTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> homegraphTokens = new ConcurrentHashMap<>();
    private final Map<String, CloudConfig> cloudConfigs = new ConcurrentHashMap<>();
    private volatile boolean homegraphUp = true;

    public CloudAccounts(CloudServer server, String mqttUrl, int mqttPort, String mqttCertPem) {
        this.server = server;
        mqttHost.put("url", mqttUrl);
        mqttHost.put("endpoint", ENDPOINT);
        mqttHost.put("port", mqttPort);
        mqttHost.put("cert", mqttCertPem);
        open("POST", "authen/register", this::register);
        open("POST", "authen/login", this::login);
        open("POST", "authen/verify", this::verify);
        open("POST", "authen/sendemail_reset", this::forgot);
        open("POST", "authen/exchangetoken", this::exchangeToken);
        open("GET", "appsdk/get/baseinfo", this::baseInfo);
        open("GET", "appsdk/get/appinfo", this::appInfo);
        for (String prefix : new String[]{CloudServer.OPEN, CloudServer.OPEN_STAGING}) {
            server.route("POST", prefix + "cloudconfig/get", this::getCloudConfig);
        }
        rest("POST", "authen/token/custom", this::customToken);
        rest("GET", "user/extrainfo", this::userExtra);
        rest("POST", "user/extrainfo/remove", this::removeExtraKey);
        rest("POST", "user/extrainfo/usermode", this::setUserMode);
        rest("POST", "cloudconfig/generate", this::generateCloudConfig);
        server.route("POST", REFRESH, this::refreshToken);
        server.route("POST", RENEW, this::renewToken);
        server.route("GET", HOMEGRAPH_TOKEN, this::homegraphToken);
        server.route("GET", HOMEGRAPH_TOKEN_STAGING, this::homegraphToken);
        server.route("DELETE", AGENT_USERS, this::deleteAgentUser);
        server.route("POST", PARTNER + "get-otp", this::partnerOtp);
        server.route("POST", PARTNER + "verify-otp", this::partnerVerifyOtp);
    }

    /** The only apps it accepts. */
    public void registerApp(String appKey, String appSecret, String partnerId) {
        apps.put(appKey, new App(appSecret, partnerId));
    }

    /** The topic the SDK listens to for this user's cloud change events. */
    public String eventTopic(String userId) {
        Account account = accounts.get(userId);
        return ENDPOINT + "/" + (account != null ? account.partnerId : null) + "/usr/" + userId + "/evt";
    }

    /** The last OTP issued for that username, email or phone. */
    public String otpOf(String username) {
        return lastOtps.get(username);
    }

    /** The id of the account with that username, email or phone, or null. */
    public String userIdOf(String username) {
        Account account = byName.get(username);
        return account != null ? account.userId : null;
    }

    /** A new bearer token of that account, as another app signed in as that user holds one. */
    public String tokenOf(String username) {
        return server.issueToken(userIdOf(username));
    }

    /** A new custom login token of that account (good for one exchange), as a partner server hands the app one. */
    public String loginTokenOf(String username) {
        String token = hex(20);
        customTokens.put(token, userIdOf(username));
        return token;
    }

    /** The id of the account a bearer token belongs to, or null. */
    public String userIdOfToken(String token) {
        return server.userOfToken(token);
    }

    /**
     * An assistant account linking, made outside the SDK (the assistant's own OAuth flow): a type-1
     * entry of the user's extra info under a new agent key, announced like any extra-info change.
     */
    public String linkAssistant(String username) {
        Account account = byName.get(username);
        String key = hex(8);
        account.extraInfo.put(key, Map.of("type", 1, "linking", 1));
        account.updatedAt = TimeUtil.getTimeString(new Date(), "UTC");
        Map<String, Object> event = Map.of("event", "EUXU", "id", account.userId, "fromid", "");
        server.publish(eventTopic(account.userId), CloudServer.GSON.toJson(event).getBytes(StandardCharsets.UTF_8));
        return key;
    }

    /** While down, the homegraph token host answers 503, as one that is unreachable. */
    public void setHomegraphUp(boolean up) {
        homegraphUp = up;
    }

    /** The broker's check: the user's MQTT password is the code of its extra info. */
    public boolean checkMqttLogin(String userId, String password) {
        Account account = accounts.get(userId);
        return account != null && account.userMode == 0 && account.code.equals(password);
    }

    private void open(String method, String path, AppHandler handler) {
        for (String prefix : new String[]{CloudServer.OPEN, CloudServer.OPEN_STAGING}) {
            server.route(method, prefix + path, req -> {
                App app = apps.get(String.valueOf(req.header("x-appkey")));
                if (app == null || !app.secret.equals(req.header("x-appsecret"))) {
                    return Reply.error(403, "unknown app key");
                }
                return handler.handle(req, app);
            });
        }
    }

    private void rest(String method, String path, UserHandler handler) {
        server.route(method, CloudServer.API + path, req -> {
            Account account = req.userId != null ? accounts.get(req.userId) : null;
            return account == null ? Reply.error(401, "invalid token") : handler.handle(req, account);
        });
    }

    //region open API

    private Reply register(Req req, App app) {
        JsonObject body = req.json().getAsJsonObject();
        List<String> names = names(body);
        String password = str(body, "password");
        if (names.isEmpty() || password == null) {
            return Reply.error(400, "username, email or phone and password required");
        }
        if (names.stream().anyMatch(byName::containsKey)) {
            return Reply.error(409, "account exists");
        }
        Account account = new Account();
        account.names = names;
        account.password = password;
        account.partnerId = app.partnerId;
        accounts.put(account.userId, account);
        names.forEach(name -> byName.put(name, account));
        issueOtp(account);
        return Reply.ok(Map.of("success", true));
    }

    private Reply login(Req req, App app) {
        JsonObject body = req.json().getAsJsonObject();
        Account account = names(body).stream().map(byName::get).filter(Objects::nonNull).findFirst().orElse(null);
        if (account == null || account.password == null || !account.password.equals(str(body, "password"))) {
            return Reply.error(401, "wrong username or password");
        }
        if (!account.verified) {
            return Reply.error(403, "account not verified");
        }
        return Reply.ok(oauthToken(account, app));
    }

    private Reply verify(Req req, App app) {
        JsonObject body = req.json().getAsJsonObject();
        String code = str(body, "code");
        Account account = code != null ? otps.remove(code.toUpperCase()) : null;
        if (account == null) {
            return Reply.error(400, "invalid code");
        }
        account.otp = null;
        account.verified = true;
        if (str(body, "newpassword") != null) {
            account.password = str(body, "newpassword");
        }
        return Reply.ok(oauthToken(account, app));
    }

    private Reply forgot(Req req, App app) {
        Account account = byName.get(String.valueOf(str(req.json().getAsJsonObject(), "email")));
        if (account == null) {
            return Reply.error(404, "no such account");
        }
        issueOtp(account);
        return Reply.ok(Map.of("success", true));
    }

    /** x-token is a custom login token (used once) or, with grant type REFRESH_TOKEN, a refresh token. */
    private Reply exchangeToken(Req req, App app) {
        String token = req.header("x-token");
        String userId = token == null ? null
                : "REFRESH_TOKEN".equals(req.header("x-granttype")) ? refreshTokens.get(token) : customTokens.remove(token);
        Account account = userId != null ? accounts.get(userId) : null;
        return account == null ? Reply.error(401, "invalid token") : Reply.ok(oauthToken(account, app));
    }

    private Reply baseInfo(Req req, App app) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("partnerId", app.partnerId);
        info.put("apiEndpoints", List.of(Map.of("url", server.url() + "api/", "extraInfo", Map.of())));
        return Reply.ok(info);
    }

    private Reply appInfo(Req req, App app) {
        Account account = req.userId != null ? accounts.get(req.userId) : null;
        if (account == null) {
            return Reply.error(401, "invalid token");
        }
        account.partnerId = app.partnerId;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("userId", account.userId);
        info.put("authApiKey", app.authApiKey);
        info.put("partnerId", app.partnerId);
        info.put("httpsCert", mqttHost.get("cert"));
        info.put("mqttHosts", List.of(mqttHost));
        info.put("productVersion", "1");
        return Reply.ok(info);
    }

    /** Sent without app key: the config stored under the code, once, for the right verifyId. */
    private Reply getCloudConfig(Req req) {
        JsonObject body = req.json().getAsJsonObject();
        String code = String.valueOf(str(body, "code")).toLowerCase();
        CloudConfig config = cloudConfigs.get(code);
        if (config == null || config.expireAt < System.currentTimeMillis() || !config.verifyId.equals(str(body, "verifyId"))
                || !cloudConfigs.remove(code, config)) {
            return Reply.error(404, "no such code");
        }
        return Reply.ok(Map.of("config", config.config));
    }

    //endregion

    //region REST

    private Reply customToken(Req req, Account account) {
        String token = hex(20);
        customTokens.put(token, account.userId);
        return Reply.ok(Map.of("token", token));
    }

    /** user/extrainfo, or user/extrainfo/{partner} for a partner account (ezviz). */
    private Reply userExtra(Req req, Account account) {
        if (req.path.isEmpty()) {
            return Reply.ok(userExtra(account));
        }
        if (!req.path.equals("/ezviz")) {
            return Reply.error(404, "no partner info");
        }
        Map<String, Object> info = account.partnerInfo.compute("ezviz", (k, old) ->
                old != null && (long) old.get("expireTime") > System.currentTimeMillis() ? old : Map.of(
                        "expireTime", System.currentTimeMillis() + 7 * 24 * 3600 * 1000L,
                        "accessToken", hex(16), "accountId", hex(8), "appKey", hex(8)));
        return Reply.ok(Map.of("info", info));
    }

    private Reply removeExtraKey(Req req, Account account) {
        account.extraInfo.remove(String.valueOf(str(req.json().getAsJsonObject(), "key")));
        userExtraChanged(req, account);
        return Reply.ok(userExtra(account));
    }

    /** A user mode other than 0 disables the account: its sign-ins end in "Account is deleted". */
    private Reply setUserMode(Req req, Account account) {
        account.userMode = req.json().getAsJsonObject().get("userMode").getAsInt();
        userExtraChanged(req, account);
        return Reply.ok(Map.of("success", true));
    }

    private Reply generateCloudConfig(Req req, Account account) {
        JsonObject body = req.json().getAsJsonObject();
        long expireIn = body.has("expireIn") ? body.get("expireIn").getAsLong() : 100;
        CloudConfig config = new CloudConfig(str(body, "verifyId"), body.get("config"), System.currentTimeMillis() + expireIn * 1000);
        String code;
        do {
            code = hex(3);
        } while (cloudConfigs.putIfAbsent(code, config) != null);
        return Reply.ok(Map.of("code", code));
    }

    //endregion

    //region identity hosts

    /** Form grant_type=refresh_token&refresh_token=..., ?key= the app info's authApiKey. */
    private Reply refreshToken(Req req) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : req.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String key = req.query.get("key");
        String refreshToken = form.get("refresh_token");
        String userId = refreshToken != null ? refreshTokens.get(refreshToken) : null;
        if (apps.values().stream().noneMatch(app -> app.authApiKey.equals(key)) || userId == null) {
            return Reply.error(400, "INVALID_REFRESH_TOKEN");
        }
        // The reply carries only id_token, refresh_token and user_id, and hands back the same
        // refresh token. The public secure-token refresh response also includes fields such as
        // expires_in and token_type.
        return Reply.ok(Map.of("id_token", server.issueToken(userId), "refresh_token", refreshToken, "user_id", userId));
    }

    /** Fallback renewal, with the expired id token as bearer. */
    private Reply renewToken(Req req) {
        if (req.userId == null || !accounts.containsKey(req.userId)) {
            return Reply.error(403, "invalid token");
        }
        String refreshToken = hex(20);
        refreshTokens.put(refreshToken, req.userId);
        return Reply.ok(Map.of("id_token", server.issueToken(req.userId), "refresh_token", refreshToken));
    }

    private Reply homegraphToken(Req req) {
        if (!homegraphUp) {
            return Reply.error(503, "unavailable");
        }
        if (req.userId == null || !accounts.containsKey(req.userId)) {
            return Reply.error(401, "invalid token");
        }
        String token = hex(20);
        homegraphTokens.put(token, req.userId);
        return Reply.ok(Map.of("access_token", token, "expires_in", 3600));
    }

    /** agentUsers/{userId}-{key}: there when the user's extra info holds the key. */
    private Reply deleteAgentUser(Req req) {
        String auth = String.valueOf(req.header("Authorization"));
        Account account = accounts.get(String.valueOf(homegraphTokens.get(auth.substring(auth.indexOf(' ') + 1))));
        if (account == null) {
            return Reply.error(401, "invalid token");
        }
        String prefix = account.userId + "-";
        if (!req.path.startsWith(prefix) || !account.extraInfo.containsKey(req.path.substring(prefix.length()))) {
            return Reply.error(404, "no such agent user");
        }
        return Reply.ok("{}");
    }

    //endregion

    //region partner OTP server

    private Reply partnerOtp(Req req) {
        String phone = str(req.json().getAsJsonObject(), "phone");
        if (phone == null) {
            return Reply.error(400, "phone required");
        }
        String otp = otp();
        phoneOtps.put(phone, otp);
        lastOtps.put(phone, otp);
        return Reply.ok(Map.of("success", true));
    }

    /** A right OTP gives a login token of the account with that phone, made on first login. */
    private Reply partnerVerifyOtp(Req req) {
        JsonObject body = req.json().getAsJsonObject();
        String phone = str(body, "phone");
        String otp = str(body, "otp_code");
        if (phone == null || otp == null || !phoneOtps.remove(phone, otp)) {
            return Reply.error(400, "invalid otp");
        }
        Account account = byName.computeIfAbsent(phone, p -> {
            Account created = new Account();
            created.names = List.of(p);
            created.verified = true;
            accounts.put(created.userId, created);
            return created;
        });
        String token = hex(20);
        customTokens.put(token, account.userId);
        return Reply.ok(Map.of("loginToken", token));
    }

    //endregion

    private Map<String, Object> oauthToken(Account account, App app) {
        account.partnerId = app.partnerId;
        String refreshToken = hex(20);
        refreshTokens.put(refreshToken, account.userId);
        return Map.of("access_token", server.issueToken(account.userId), "refresh_token", refreshToken);
    }

    private Map<String, Object> userExtra(Account account) {
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("userId", account.userId);
        extra.put("uuid", account.uuid);
        extra.put("code", account.code);
        extra.put("userMode", account.userMode);
        extra.put("endpoint", ENDPOINT);
        extra.put("utc", TimeUtil.getAppUtc());
        extra.put("extraInfo", account.extraInfo);
        extra.put("syncId", account.syncId);
        extra.put("createdAt", account.createdAt);
        extra.put("updatedAt", account.updatedAt);
        return extra;
    }

    /** Stamps the extra info and tells the user's apps (EUXU), tagged with the writer's fromid. */
    private void userExtraChanged(Req req, Account account) {
        account.updatedAt = TimeUtil.getTimeString(new Date(), "UTC");
        Map<String, Object> event = Map.of("event", "EUXU", "id", account.userId, "fromid", req.query.getOrDefault("fromid", ""));
        server.publish(eventTopic(account.userId), CloudServer.GSON.toJson(event).getBytes(StandardCharsets.UTF_8));
    }

    /** A new OTP for the account, replacing its previous one. */
    private void issueOtp(Account account) {
        String otp;
        do {
            otp = otp();
        } while (otps.putIfAbsent(otp, account) != null);
        if (account.otp != null) {
            otps.remove(account.otp);
        }
        account.otp = otp;
        for (String name : account.names) {
            lastOtps.put(name, otp);
        }
    }

    private static List<String> names(JsonObject body) {
        return Stream.of(str(body, "username"), str(body, "email"), str(body, "phone"))
                .filter(name -> name != null && !name.isEmpty()).toList();
    }

    private static String str(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String otp() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
