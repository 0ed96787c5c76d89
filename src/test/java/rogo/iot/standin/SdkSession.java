package rogo.iot.standin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Shared by the job tests: the stand-ins on free ports, the SDK started against them, and a signed-in
 * user. The SDK keeps its session in statics, so one session per test class (one JVM each).
 */
public final class SdkSession {
    public static final String APP_KEY = "test-app-key";
    public static final String APP_SECRET = "test-app-secret";
    public static final String PARTNER_ID = "test";
    public static final long TIMEOUT = 30;

    public static CloudStandIn standIn;
    /** A permit on "device:{uuid}" when the SDK has stored a device, on "state:{uuid}" / "log:{uuid}" at each of its callbacks (after {@link #startHub}). */
    private static final Map<String, Semaphore> signals = new ConcurrentHashMap<>();

    private SdkSession() {
    }

    /** Starts the stand-ins, points the SDK at them with a fresh data folder, inits it and connects the service. */
    public static CloudStandIn start() throws Exception {
        standIn = CloudStandIn.start(0, 0, APP_KEY, APP_SECRET, PARTNER_ID);
        System.setProperty(IoTHttpRequestBase.CLOUD_URL_SETTING, standIn.url());
        System.setProperty(IoTMDnsDiscoveryHandler.LAN_INTERFACE_SETTING, "lo");
        System.setProperty("rogo.iot.data.dir", Files.createTempDirectory("sdk-session").toString());
        new SmartSdk().initV2(APP_KEY, APP_SECRET);
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        connected.get(TIMEOUT, TimeUnit.SECONDS);
        return standIn;
    }

    /** Another app of the user posting body to the stand-in cloud's api/{path}: its parsed reply. */
    public static JsonElement otherApp(String username, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(standIn.url() + "api/" + path + "?fromid=0a0b0c0d"))
                .header("Authorization", "Bearer " + standIn.accounts().tokenOf(username))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Signs up username (also its email), verifies with the OTP the stand-in sent, and signs in. */
    public static void signUpAndSignIn(String username, String password) throws Exception {
        auth(cb -> SmartSdk.signUp(username, username, null, password, cb));
        String otp = standIn.accounts().otpOf(username);
        auth(cb -> SmartSdk.updatePasswordOrVerifyAccount(otp, password, cb));
        auth(cb -> SmartSdk.signIn(username, username, null, password, cb));
        if (!SmartSdk.isAuthenticated())
            throw new IllegalStateException("sign-in reported success but no user is signed in");
    }

    /** Signs up and in (see {@link #signUpAndSignIn}) and makes a new location "Home" the app's. */
    public static IoTLocation signInAtHome(String username, String password) throws Exception {
        signUpAndSignIn(username, password);
        IoTLocation home = result(cb -> SmartSdk.locationHandler().createLocation("Home", "", cb));
        SmartSdk.setAppLocation(home.getUuid());
        return home;
    }

    /** Waits until the MQTT connection the SDK opens after sign-in is up; throws on timeout. */
    public static void awaitMqtt() throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT);
        while (!SmartSdk.isMqttAvailable()) {
            if (System.currentTimeMillis() >= end)
                throw new TimeoutException("no MQTT connection");
            Thread.sleep(100);
        }
    }

    /** Runs an auth call and waits for its onSuccess; onFailure throws with code and message. */
    public static void auth(Consumer<AuthRequestCallback> call) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        call.accept(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                done.complete(null);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                done.completeExceptionally(new IllegalStateException(errorCode + " " + message));
            }
        });
        done.get(TIMEOUT, TimeUnit.SECONDS);
    }

    /** Runs a call and returns what its RequestCallback got; onFailure throws with code and message. */
    public static <T> T result(Consumer<RequestCallback<T>> call) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        call.accept(new RequestCallback<T>() {
            @Override
            public void onSuccess(T result) {
                done.complete(result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                done.completeExceptionally(new IllegalStateException(errorCode + " " + message));
            }
        });
        return done.get(TIMEOUT, TimeUnit.SECONDS);
    }

    /** Runs a call and waits for its onSuccess; onFailure throws with code and message. */
    public static void success(Consumer<SuccessRequestCallback> call) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        call.accept(new SuccessRequestCallback() {
            @Override
            public void onSuccess() {
                done.complete(null);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                done.completeExceptionally(new IllegalStateException(errorCode + " " + message));
            }
        });
        done.get(TIMEOUT, TimeUnit.SECONDS);
    }

    /** Runs a call and returns the status its SuccessStatus got. */
    public static boolean status(Consumer<SuccessStatus> call) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        call.accept(done::complete);
        return done.get(TIMEOUT, TimeUnit.SECONDS);
    }

    /** Runs a quick setup and returns the device it added; progress is ignored, onFailure throws with code and message. */
    public static IoTDevice quickSetup(Consumer<QuickSetupDeviceCallback> call) throws Exception {
        CompletableFuture<IoTDevice> done = new CompletableFuture<>();
        call.accept(new QuickSetupDeviceCallback() {
            @Override
            public void onSetupProgress(int progress, String msg) {
            }

            @Override
            public void onSuccess(IoTDevice ioTDevice) {
                done.complete(ioTDevice);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                done.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
            }
        });
        return done.get(TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Signs up and in, makes a new location the app's, registers the callbacks behind
     * {@link #signal}, starts the hub stand-in there and waits until the app knows the gateway.
     */
    public static HubStandIn startHub(String username, String password) throws Exception {
        return startHub(username, password, HubStandIn.GATEWAY_MODEL);
    }

    /** As {@link #startHub(String, String)}, with a gateway of that product model. */
    public static HubStandIn startHub(String username, String password, String gatewayModel) throws Exception {
        IoTLocation home = signInAtHome(username, password);
        SmartSdk.registerEventCallback(new SmartSdkEventCallback() {
            public void onCloudConnectionReady(boolean isReady) { }
            public void onEvent(IoTEventNotify event, String desc) {
                // EDU when the SDK's sync on connecting found it first
                if (event == IoTEventNotify.EDC || event == IoTEventNotify.EDU)
                    signal("device:" + desc).release();
            }
            public void onEventAppAction(IoTEventNotify event, String desc) { }
            public void onEntityDataSynced(int entityType) { }
            public void onAllDataResyned() { }
        });
        SmartSdk.registerDeviceStateCallback(new SmartSdkDeviceStateCallback() {
            public void onDeviceStateUpdated(String devId) {
                signal("state:" + devId).release();
            }
            public void onEventAttrStateChange(String devId, int element, int[] values) { }
            public void onEventAttrStateControl(String devId, int element, int[] values) { }
            public void onDeviceLogSensorUpdated(String devId, int element, int attrType) {
                signal("log:" + devId).release();
            }
        });
        HubStandIn hub = HubStandIn.start(standIn, standIn.accounts().userIdOf(username), home.getUuid(), gatewayModel);
        await("device:" + hub.gateway().uuid);
        return hub;
    }

    /** A device paired to the hub (see {@link HubStandIn#addDevice}), once the app has stored it. */
    public static HubDevice addDevice(HubStandIn hub, String label, String modelId, int elementCount) throws Exception {
        HubDevice device = hub.addDevice(label, modelId, elementCount);
        await("device:" + device.uuid);
        return device;
    }

    /** The permits of one signal (see {@link #signals}); drain it before the call whose signal you await. */
    public static Semaphore signal(String key) {
        return signals.computeIfAbsent(key, k -> new Semaphore(0));
    }

    public static void await(String key) throws Exception {
        await(key, 1);
    }

    public static void await(String key, int times) throws Exception {
        if (!signal(key).tryAcquire(times, TIMEOUT, TimeUnit.SECONDS))
            throw new TimeoutException(key);
    }
}
