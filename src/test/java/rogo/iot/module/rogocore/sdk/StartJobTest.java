package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;

/** Init with the app key, connect the service; a second init changes nothing; a restart keeps the session. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class StartJobTest {
    private static final String USER = "start@example.com";

    @BeforeAll
    static void start() throws Exception {
        SdkSession.start();
    }

    @Test
    void initOnceAndConnectAnswersWhetherSignedIn() throws Exception {
        assertTrue(SmartSdk.isAlreadyInit());
        assertFalse(connect());
        // ignored: the stand-in does not know this pair, so sign-up works only with the first one
        new SmartSdk().initV2("other-app-key", "other-app-secret");
        SdkSession.signUpAndSignIn(USER, "secret-1");
        assertTrue(connect());
    }

    /** Signed out and in again (the user of the test above), the app restarts (a new process on the same data folder) with initV2() alone. */
    @Test
    void restartAfterSignOutAndSignInIsConnectedWithTheUsersData() throws Exception {
        SdkSession.auth(SmartSdk::signOut);
        SdkSession.auth(cb -> SmartSdk.signIn(USER, USER, null, "secret-1", cb));
        SdkSession.<IoTLocation>result(cb -> SmartSdk.locationHandler().createLocation("Home", "", cb));
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-D" + IoTHttpRequestBase.CLOUD_URL_SETTING + "=" + System.getProperty(IoTHttpRequestBase.CLOUD_URL_SETTING),
                "-Drogo.iot.data.dir=" + System.getProperty("rogo.iot.data.dir"),
                Restart.class.getName()).redirectErrorStream(true).start();
        String output = new String(restart.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(restart.waitFor(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        assertTrue(output.contains("restarted: true [Home]"), output);
    }

    /** The restarted app: init with the stored key, connect, and print whether signed in and the stored locations. */
    static class Restart {
        public static void main(String[] args) throws Exception {
            new SmartSdk().initV2();
            System.out.println("restarted: " + connect() + " "
                    + SmartSdk.locationHandler().getAll().stream().map(IoTLocation::getLabel).toList());
            System.exit(0);
        }
    }

    private static boolean connect() throws Exception {
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        return connected.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }
}
