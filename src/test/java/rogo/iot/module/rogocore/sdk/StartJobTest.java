package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.standin.SdkSession;

/** Job 1: init with the app key, connect the service; a second init changes nothing. */
class StartJobTest {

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
        SdkSession.signUpAndSignIn("start@example.com", "secret-1");
        assertTrue(connect());
    }

    private static boolean connect() throws Exception {
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        return connected.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }
}
