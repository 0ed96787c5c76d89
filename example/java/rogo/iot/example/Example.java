/*
 * Runs the SDK end to end against a cloud served in this process by CloudStandIn. System
 * properties point HTTP requests at that server, LAN discovery at the loopback interface and the
 * SDK's data at a new temp folder, all before the SDK starts. run then performs each step in order
 * and blocks on it. auth and result turn the SDK's callback calls into CompletableFutures, so each
 * step waits up to 30 seconds and a failure callback becomes an exception that ends the run.
 */
package rogo.iot.example;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.CloudStandIn;

/**
 * What an app does, against the stand-ins started in this process: init the SDK, connect the
 * service, sign up, verify with the OTP, sign in, create a location and a room, list them.
 */
public class Example {
    private static final String APP_KEY = "example-app-key";
    private static final String APP_SECRET = "example-app-secret";
    private static final String EMAIL = "alice@example.com";
    private static final String PASSWORD = "secret-1";

    public static void main(String[] args) throws Exception {
        // Starts at 1, so any exception from run gives a non-zero exit; only a completed run sets
        // 0.
        int status = 1;
        try {
            run();
            status = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // OkHttp, MQTT and the SDK's own threads linger: leave at once.
        System.exit(status);
    }

    private static void run() throws Exception {
        CloudStandIn standIn = CloudStandIn.start(0, 0, APP_KEY, APP_SECRET, "example");
        // IoTHttpRequestBase reads this for each request: a request whose host and port differ
        // from this URL's goes to this URL plus the original host and path, e.g. host H path /a/b
        // becomes url()/H/a/b.
        System.setProperty(IoTHttpRequestBase.CLOUD_URL_SETTING, standIn.url());
        System.setProperty(IoTMDnsDiscoveryHandler.LAN_INTERFACE_SETTING, "lo");
        // A new empty folder, so DB and preference files left by an earlier run are not loaded.
        System.setProperty("rogo.iot.data.dir", Files.createTempDirectory("example-data").toString());
        System.out.println("stand-in cloud at " + standIn.url());

        new SmartSdk().initV2(APP_KEY, APP_SECRET);
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        // The callback's Boolean completes the future; get throws TimeoutException if nothing
        // arrives in 30 seconds.
        SmartSdk.connectService(connected::complete);
        System.out.println("service connected, signed in: " + connected.get(30, TimeUnit.SECONDS));

        auth(cb -> SmartSdk.signUp(EMAIL, EMAIL, null, PASSWORD, cb));
        // Sign-up sends the OTP by email, so it is read from the accounts kept by CloudStandIn.
        String otp = standIn.accounts().otpOf(EMAIL);
        System.out.println("signed up " + EMAIL + ", OTP from the email: " + otp);
        auth(cb -> SmartSdk.updatePasswordOrVerifyAccount(otp, PASSWORD, cb));
        System.out.println("verified");
        auth(cb -> SmartSdk.signIn(EMAIL, EMAIL, null, PASSWORD, cb));
        System.out.println("signed in: " + SmartSdk.isAuthenticated());

        IoTLocation home = result(cb -> SmartSdk.locationHandler().createLocation("Home", "my home", cb));
        System.out.println("created location " + home.getUuid() + " " + home.getLabel());
        SmartSdk.setAppLocation(home.getUuid());
        // The room is created under the location's uuid, which is also the app location set just
        // before.
        IoTGroup room = result(cb -> SmartSdk.groupHandler().createGroup("Living room", "ground floor", home.getUuid(), cb));
        System.out.println("created room " + room.getUuid() + " " + room.getLabel() + " in " + room.getLocationId());

        for (IoTLocation location : SmartSdk.locationHandler().getAll())
            System.out.println("location: " + location.getUuid() + " " + location.getLabel() + " (" + location.getDesc() + ")");
        for (IoTGroup group : SmartSdk.groupHandler().getGroupRooms())
            System.out.println("room: " + group.getUuid() + " " + group.getLabel() + " (" + group.getDesc() + ")");
    }

    /**
     * The AuthRequestCallback handed to call completes the future with null on success, or
     * exceptionally with IllegalStateException("code message") on failure; get then rethrows it
     * wrapped in ExecutionException.
     */
    private static void auth(Consumer<AuthRequestCallback> call) throws Exception {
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
        done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same as auth, but the callback carries a value: onSuccess's result is what is returned.
     */
    private static <T> T result(Consumer<RequestCallback<T>> call) throws Exception {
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
        return done.get(30, TimeUnit.SECONDS);
    }
}
