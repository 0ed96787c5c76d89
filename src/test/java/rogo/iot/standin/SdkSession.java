package rogo.iot.standin;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;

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

    private SdkSession() {
    }

    /** Starts the stand-ins, points the SDK at them with a fresh data folder, inits it and connects the service. */
    public static CloudStandIn start() throws Exception {
        standIn = CloudStandIn.start(0, 0, APP_KEY, APP_SECRET, PARTNER_ID);
        System.setProperty(IoTHttpRequestBase.CLOUD_URL_SETTING, standIn.url());
        System.setProperty("rogo.iot.data.dir", Files.createTempDirectory("sdk-session").toString());
        new SmartSdk().initV2(APP_KEY, APP_SECRET);
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        connected.get(TIMEOUT, TimeUnit.SECONDS);
        return standIn;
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
}
