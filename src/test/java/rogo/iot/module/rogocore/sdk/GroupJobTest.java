/*
 * Creates two locations and a room in each, renames one room, and checks that the room list
 * follows whichever location is set as the app location, both before and after a room is deleted.
 * Each room is created in the location passed by id, whatever the app location is at that moment.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;

/** Rooms of a location, against the cloud stand-in. */
class GroupJobTest {

    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        SdkSession.signUpAndSignIn("rooms@example.com", "secret-1");
    }

    @Test
    void createRenameListByLocationAndDelete() throws Exception {
        IoTLocation home = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Home", "", cb));
        IoTLocation cabin = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Cabin", "", cb));
        // The app location decides which rooms getGroupRooms returns; it starts as home.
        SmartSdk.setAppLocation(home.getUuid());

        IoTGroup living = SdkSession.result(cb -> SmartSdk.groupHandler().createGroup("Living room", "ground floor", home.getUuid(), cb));
        assertEquals(home.getUuid(), living.getLocationId());
        IoTGroup porch = SdkSession.result(cb -> SmartSdk.groupHandler().createGroup("Porch", "", cabin.getUuid(), cb));

        // Both the update's result and the stored group carry the new label and description.
        IoTGroup lounge = SdkSession.result(cb -> SmartSdk.groupHandler().updateGroup(living.getUuid(), "Lounge", "first floor", cb));
        assertEquals("Lounge", lounge.getLabel());
        assertEquals("first floor", SmartSdk.groupHandler().get(living.getUuid()).getDesc());

        // rooms are listed for the app location only
        assertEquals(List.of("Lounge"), SmartSdk.groupHandler().getGroupRooms().stream().map(IoTGroup::getLabel).toList());
        SmartSdk.setAppLocation(cabin.getUuid());
        assertEquals(List.of(porch.getUuid()), SmartSdk.groupHandler().getGroupRooms().stream().map(IoTGroup::getUuid).toList());

        // Deleting the cabin's only room leaves the cabin's list empty, while home still holds its
        // one room when it is set again.
        assertTrue(SdkSession.<Boolean>result(cb -> SmartSdk.groupHandler().delete(porch.getUuid(), cb)));
        assertNull(SmartSdk.groupHandler().get(porch.getUuid()));
        assertTrue(SmartSdk.groupHandler().getGroupRooms().isEmpty());
        SmartSdk.setAppLocation(home.getUuid());
        assertEquals(1, SmartSdk.groupHandler().getGroupRooms().size());
    }
}
