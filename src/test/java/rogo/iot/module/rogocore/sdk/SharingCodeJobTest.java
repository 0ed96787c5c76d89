package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;

/**
 * A signed-in user requests a sharing code, and the code signs that user in, in the location
 * the app was in when the code was made. The SDK keeps one session per process, so the same SDK
 * redeems the code: it switches to another location first, and the code brings it back.
 */
class SharingCodeJobTest {
    private static IoTLocation home;

    @BeforeAll
    static void start() throws Exception {
        SdkSession.start();
        SdkSession.signUpAndSignIn("share@example.com", "secret-1");
        home = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Home", "shared home", cb));
        SmartSdk.setAppLocation(home.getUuid());
    }

    @Test
    void sharingCodeSignsInTheUserInItsLocation() throws Exception {
        String code = SdkSession.result(SmartSdk::requestSharingCode);
        IoTLocation office = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Office", "", cb));
        SmartSdk.setAppLocation(office.getUuid());

        SdkSession.auth(cb -> SmartSdk.signInWithSharingCodeUser(code, cb));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals(home.getUuid(), SmartSdk.getAppLocation());
        assertEquals("Home", SmartSdk.locationHandler().get(home.getUuid()).getLabel());
    }

    @Test
    void wrongCodeFails() {
        assertThrows(ExecutionException.class, () -> SdkSession.auth(cb -> SmartSdk.signInWithSharingCodeUser("ZZZZZZ", cb)));
    }
}
