/*
 * Checks smart bookkeeping that needs only the cloud. Smarts are created, renamed, listed and
 * deleted, and schedules are bound to schedule smarts. Each call goes through SdkSession.result,
 * and the SDK's cached lookups (get, getAll, getSmartByType, getSmartSchedule) are checked right
 * after it answers. The cache must therefore already be updated when the callback arrives.
 * Refusals surface as ExecutionException whose cause message begins with the error code, -1 in
 * each case here.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.standin.SdkSession;

/**
 * Smarts, the cloud side: scenes, automations and schedule smarts created, renamed, bound to
 * schedules, listed back and deleted. Binding commands and triggers waits for a hub's ack and is
 * left to the hub stand-in.
 */
class SmartJobTest {
    /**
     * Shared by all tests; each test creates its own smarts, so none depends on another's.
     */
    private static SmartFeatureHandler smarts;

    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        SdkSession.signInAtHome("smart@example.com", "secret-1");
        smarts = SmartSdk.smartFeatureHandler();
    }

    @Test
    void sceneAndAutomationAreCreatedRenamedListedAndDeleted() throws Exception {
        IoTSmart scene = SdkSession.result(cb -> smarts.createSmartScene("Movie night", 0, null, cb));
        IoTSmart automation = SdkSession.result(cb -> smarts.createSmartAutomation("Lights on motion", 0, null, null, cb));
        assertEquals("Movie night", scene.getLabel());
        // Types as the tests show them: 0 for a scene, 2 for an automation and 1 for a schedule
        // smart.
        assertEquals(0, scene.getType());
        assertEquals(2, automation.getType());

        IoTSmart renamed = SdkSession.result(cb -> smarts.setSmartLabel(scene.getUuid(), "Cinema", cb));
        assertEquals("Cinema", renamed.getLabel());
        // The rename must reach the cached smart, not only the returned one.
        assertEquals("Cinema", smarts.get(scene.getUuid()).getLabel());
        assertTrue(smarts.getAll().stream().anyMatch(s -> s.getUuid().equals(automation.getUuid())));
        // getSmartByType(0) must return only type 0 smarts, and must include the new scene.
        assertTrue(smarts.getSmartByType(0).stream().allMatch(s -> s.getType() == 0));
        assertTrue(smarts.getSmartByType(0).stream().anyMatch(s -> s.getUuid().equals(scene.getUuid())));

        // Deletion answers true, and afterwards both get and getAll have lost the scene.
        assertTrue(SdkSession.<Boolean>result(cb -> smarts.delete(scene.getUuid(), cb)));
        assertNull(smarts.get(scene.getUuid()));
        assertTrue(smarts.getAll().stream().noneMatch(s -> s.getUuid().equals(scene.getUuid())));
    }

    @Test
    void scheduleIsBoundFoundReboundAndUnbound() throws Exception {
        IoTSmart wakeUp = SdkSession.result(cb -> smarts.createSmartSchedule("Wake up", null, cb));
        assertEquals(1, wakeUp.getType());
        // 7 * 60 + 30 = 450 minutes from midnight, on weekdays 1 and 3.
        IoTSmartSchedule schedule = SdkSession.result(cb -> smarts.bindSmartSchedule(wakeUp.getUuid(), 7 * 60 + 30, new int[]{1, 3}, cb));
        assertEquals(450, schedule.getAppTime());
        assertArrayEquals(new int[]{1, 3}, schedule.getAppWeekdays());
        // findSmartByTime takes hour and minute apart, here 7 and 30, which give the same 450
        // minutes, with the same weekdays.
        assertEquals(wakeUp.getUuid(), smarts.findSmartByTime(7, 30, new int[]{1, 3}).getUuid());

        // Rebinding keeps the schedule uuid and replaces the time with 480 (08:00) and the
        // weekdays with {2}.
        IoTSmartSchedule rebound = SdkSession.result(cb -> smarts.reboundSmartSchedule(wakeUp.getUuid(), schedule.getUuid(), 8 * 60, new int[]{2}, cb));
        assertEquals(schedule.getUuid(), rebound.getUuid());
        assertEquals(480, smarts.getSmartScheduleItem(schedule.getUuid()).getAppTime());
        assertArrayEquals(new int[]{2}, smarts.getSmartScheduleItem(schedule.getUuid()).getAppWeekdays());

        SdkSession.<IoTSmartSchedule>result(cb -> smarts.unboundSmartSchedule(schedule.getUuid(), cb));
        assertTrue(smarts.getSmartSchedule(wakeUp.getUuid()).isEmpty());
        // Once unbound, the time lookup at 08:00 on weekday 2 finds nothing.
        assertNull(smarts.findSmartScheduleByTime(8, 0, new int[]{2}));
    }

    @Test
    void unbindingADeviceScheduleDeletesItsSmart() throws Exception {
        IoTSmart smart = SdkSession.result(cb -> smarts.createSmartSchedule("Night", null, cb));
        IoTSmartSchedule schedule = SdkSession.<IoTSmartSchedule>result(cb -> smarts.bindSmartSchedule(smart.getUuid(), 22 * 60, new int[]{0, 6}, cb));

        // Used here on a schedule bound through bindSmartSchedule; it removes the schedule and
        // also deletes the owning smart.
        SdkSession.<IoTSmartSchedule>result(cb -> smarts.unboundSmartDeviceSchedule(schedule.getUuid(), cb));
        assertNull(smarts.getSmartScheduleItem(schedule.getUuid()));
        assertNull(smarts.get(smart.getUuid()));
    }

    @Test
    void secondScheduleAtTheSameTimeIsRefused() throws Exception {
        IoTSmart smart = SdkSession.result(cb -> smarts.createSmartSchedule("Lunch", null, cb));
        // 12 * 60 = 720 minutes, on weekday 1.
        SdkSession.<IoTSmartSchedule>result(cb -> smarts.bindSmartSchedule(smart.getUuid(), 12 * 60, new int[]{1}, cb));

        ExecutionException e = assertThrows(ExecutionException.class,
                () -> SdkSession.<IoTSmartSchedule>result(cb -> smarts.bindSmartSchedule(smart.getUuid(), 12 * 60, new int[]{2}, cb)));
        assertTrue(e.getCause().getMessage().startsWith("-1 "));
        // The first schedule is kept; the refused bind adds nothing.
        assertEquals(1, smarts.getSmartSchedule(smart.getUuid()).size());
    }

    @Test
    void deletingAnUnknownSmartFails() {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> SdkSession.<Boolean>result(cb -> smarts.delete("000000000000000000000000", cb)));
        // The whole message is compared, so its code and wording must both match.
        assertEquals("-1 Not found smart id", e.getCause().getMessage());
    }
}
