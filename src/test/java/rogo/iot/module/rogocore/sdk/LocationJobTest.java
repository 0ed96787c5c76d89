package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;

/** Locations and the app location, against the cloud stand-in. */
class LocationJobTest {

    /**
     * Runs once for the class, so both tests share the same signed-in account and its locations.
     */
    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        SdkSession.signUpAndSignIn("locations@example.com", "secret-1");
    }

    @Test
    void createUpdateListSelectAndDelete() throws Exception {
        // SdkSession.result waits for the callback and returns the created location.
        IoTLocation home = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Home", "my home", cb));
        assertNotNull(home.getUuid());
        // the first location becomes the app location
        assertEquals(home.getUuid(), SmartSdk.getAppLocation());
        IoTLocation office = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Office", "work", cb));
        // Creating a second location leaves the app location on Home.
        assertEquals(home.getUuid(), SmartSdk.getAppLocation());

        // updateLocation returns the updated entity, and the following get calls check that the
        // handler's own copy changed too.
        IoTLocation renamed = SdkSession.result(cb -> SmartSdk.locationHandler().updateLocation(office.getUuid(), "Studio", "art", cb));
        assertEquals("Studio", renamed.getLabel());
        assertEquals("Studio", SmartSdk.locationHandler().get(office.getUuid()).getLabel());
        assertEquals("art", SmartSdk.locationHandler().get(office.getUuid()).getDesc());
        // The count is two because the account is new and the other test creates no location.
        assertEquals(2, SmartSdk.locationHandler().getAll().size());

        SmartSdk.setAppLocation(office.getUuid());
        assertEquals(office.getUuid(), SmartSdk.getAppLocation());
        assertEquals("Studio", SmartSdk.locationHandler().getCurrentLocation().getLabel());

        // delete reports success as true, and afterwards get returns null for the id.
        assertTrue(SdkSession.<Boolean>result(cb -> SmartSdk.locationHandler().delete(office.getUuid(), cb)));
        assertNull(SmartSdk.locationHandler().get(office.getUuid()));
        assertEquals(1, SmartSdk.locationHandler().getAll().size());
        // deleting the app location clears it
        assertNull(SmartSdk.getAppLocation());
    }

    @Test
    void updateOfUnknownIdFails() {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> SdkSession.<IoTLocation>result(cb -> SmartSdk.locationHandler().updateLocation("00112233445566778899aabb", "X", "", cb)));
        // The id is 24 hex characters, well formed but unknown to the cloud; the full cause
        // message is passed as the failure text.
        assertTrue(e.getCause().getMessage().startsWith("-1 "), e.getCause().getMessage());
    }
}
