/*
 * Drives device-side smart operations against a HubStandIn hub holding a mesh light, a mesh switch
 * with at least two elements and a Zigbee sensor. All three are added once in setUp and shared by
 * every test. Each test creates its own smart, binds commands, triggers or schedules through
 * SmartFeatureHandler, and checks both the SDK's copy and the hub device's copy. State changes are
 * awaited on signals named "state:" plus the device uuid. Hub work that no callback reports is
 * polled with until. smid reads the device-side smart id from the SDK's JSON form of a smart.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.standin.SdkSession.await;
import static rogo.iot.standin.SdkSession.result;
import static rogo.iot.standin.SdkSession.signal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Smarts, the device side (the cloud side is SmartJobTest): smart commands, triggers and device
 * schedules bound to the hub stand-in's devices and unbound, scenes run, smarts deleted from the
 * devices and their copies checked.
 */
class SmartDeviceJobTest {
    /**
     * Set once in setUp and shared; the devices keep the bindings of earlier tests, so each test
     * works only with smarts it creates itself.
     */
    private static SmartFeatureHandler smarts;
    private static HubStandIn hub;
    private static HubDevice light;
    private static HubDevice wallSwitch;
    private static HubDevice sensor;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub("smart-device@example.com", "secret-1");
        light = SdkSession.addDevice(hub, "Light", HubStandIn.MESH_LIGHT_MODEL, 1);
        wallSwitch = SdkSession.addDevice(hub, "Switch", HubStandIn.MESH_SWITCH_MODEL, 2);
        sensor = SdkSession.addDevice(hub, "Sensor", HubStandIn.ZIGBEE_SENSOR_MODEL, 1);
        smarts = SmartSdk.smartFeatureHandler();
    }

    @Test
    void sceneCommandsReachTheDeviceRunWhenActivatedAndAreUnbound() throws Exception {
        IoTSmart scene = result(cb -> smarts.createSmartScene("Evening", 0, null, cb));
        int elm = light.elements[0];
        // cmds maps the light's first element to the value {1, 1}; the returned binding must
        // target the light.
        IoTSmartCmd bound = result(cb -> smarts.bindDeviceSmartCmd(scene.getUuid(), light.uuid, cmds(elm, 1, 1), cb));
        assertEquals(light.uuid, bound.getTargetId());
        assertArrayEquals(new int[]{1, 1}, smarts.getDeviceSmartCmd(scene.getUuid(), light.uuid).getCmds().get(elm).getCmd());
        // The device keeps its copy keyed first by the smart's smid, then by element.
        assertArrayEquals(new int[]{1, 1}, light.smartCmds.get(smid(scene)).cmds.get(elm));

        // Sets the element to 0 first, so that reading {1, 1} afterwards can only come from
        // running the scene.
        light.set(elm, 1, 0);
        // Discards permits already on the signal, including any from the set above, so the await
        // waits for the change the scene causes.
        signal("state:" + light.uuid).drainPermits();
        smarts.activeSmart(scene.getUuid());
        await("state:" + light.uuid);
        assertArrayEquals(new int[]{1, 1}, light.get(elm, 1));
        // The SDK's state cache must agree with the device, not only the device itself.
        assertTrue(SmartSdk.stateHandler().getObjState(light.uuid).isOn(elm));

        SdkSession.<IoTSmartCmd>result(cb -> smarts.unboundSmartCmd(bound.getUuid(), cb));
        assertNull(smarts.getDeviceSmartCmd(scene.getUuid(), light.uuid));
        // Unbinding must clear both copies: the SDK lookup gives null and the device drops the
        // smid entry.
        assertFalse(light.smartCmds.containsKey(smid(scene)));
    }

    /** ControlHandler.activeScenario runs a scene as activeSmart does; an unknown one is refused. */
    @Test
    void activeScenarioRunsTheSceneAndRefusesAnUnknownOne() throws Exception {
        IoTSmart scene = result(cb -> smarts.createSmartScene("Switch off", 0, null, cb));
        // One command per switch element, each with the value {1, 0}.
        HashMap<Integer, IoTTargetCmd> off = cmds(wallSwitch.elements[0], 1, 0);
        off.putAll(cmds(wallSwitch.elements[1], 1, 0));
        SdkSession.<IoTSmartCmd>result(cb -> smarts.bindDeviceSmartCmd(scene.getUuid(), wallSwitch.uuid, off, cb));
        // Both elements start at 1 so that switching them off is observable.
        for (int elm : wallSwitch.elements)
            wallSwitch.set(elm, 1, 1);

        signal("state:" + wallSwitch.uuid).drainPermits();
        SmartSdk.controlHandler().activeScenario(scene.getUuid(), null);
        // the notify is read element by element, with a callback after each
        await("state:" + wallSwitch.uuid, wallSwitch.elements.length);
        for (int elm : wallSwitch.elements) {
            assertArrayEquals(new int[]{1, 0}, wallSwitch.get(elm, 1));
            assertFalse(SmartSdk.stateHandler().getObjState(wallSwitch.uuid).isOn(elm));
        }

        CompletableFuture<IoTAckStatus> refused = new CompletableFuture<>();
        SmartSdk.controlHandler().activeScenario("000000000000000000000000", new AckStatusCallback(2000) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
                refused.complete(status);
            }
        });
        // The refusal arrives through onStatus; the timed get keeps a missing ack from hanging the
        // test.
        assertEquals(IoTAckStatus.FailureByInput, refused.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
    }

    @Test
    void triggerIsKeptByItsDeviceAndUnbound() throws Exception {
        IoTSmart automation = result(cb -> smarts.createSmartAutomation("Motion", 0, null, null, cb));
        IoTSmartTrigger trigger = new IoTSmartTrigger();
        trigger.setSmartId(automation.getUuid());
        trigger.setDevId(sensor.uuid);
        trigger.setElm(1);
        trigger.setCondition(1);
        trigger.setValue(new int[]{31, 1});
        IoTSmartTrigger bound = result(cb -> smarts.bindSmartTrigger(trigger, cb));
        assertNotNull(bound.getUuid());
        assertEquals(1, smarts.getSmartTriggers(automation.getUuid()).size());
        // The sensor stores the trigger as an int array under the smid: index 5 must hold 1 and
        // index 7 the cfm the SDK returned, which ties the device copy to this binding.
        int[] kept = sensor.triggers.get(smid(automation));
        assertEquals(1, kept[5]);
        assertEquals(bound.getCfm(), kept[7]);

        SdkSession.<IoTSmartTrigger>result(cb -> smarts.unboundSmartTrigger(bound.getUuid(), cb));
        assertTrue(smarts.getSmartTriggers(automation.getUuid()).isEmpty());
        // After unbinding, both the SDK's list for the automation and the sensor's entry are gone.
        assertFalse(sensor.triggers.containsKey(smid(automation)));
    }

    /** The stair switch binds its two triggers one after the other, each acked by its device. */
    @Test
    void stairSwitchPutsATriggerOnEachDevice() throws Exception {
        IoTSmart stairs = result(cb -> smarts.createSmartAutomation("Stairs", 64, null, null, cb));
        IoTSmartStairSwitch stairSwitch = new IoTSmartStairSwitch();
        stairSwitch.setSmartId(stairs.getUuid());
        stairSwitch.setDevIdOwner(wallSwitch.uuid);
        stairSwitch.setElmOwner(wallSwitch.elements[1]);
        stairSwitch.setDevIdExt(light.uuid);
        stairSwitch.setElmExt(light.elements[0]);
        IoTSmartStairSwitch bound = result(cb -> smarts.bindSmartFeatureStairSwitch(stairSwitch, cb));
        assertEquals(wallSwitch.uuid, bound.getDevIdOwner());
        assertEquals(light.uuid, bound.getDevIdExt());
        assertEquals(light.elements[0], bound.getElmExt());
        // The owner's trigger has 0 at index 0 and the extension's has 1, which tells the two
        // devices' triggers apart.
        assertEquals(0, wallSwitch.triggers.get(smid(stairs))[0]);
        assertEquals(1, light.triggers.get(smid(stairs))[0]);
    }

    /** An automation that is not a stair switch refuses one. */
    @Test
    void stairSwitchOnAnotherAutomationIsRefused() throws Exception {
        // Differs from the stairs automation only in passing 0 where that one passes 64.
        IoTSmart motion = result(cb -> smarts.createSmartAutomation("Hall motion", 0, null, null, cb));
        IoTSmartStairSwitch stairSwitch = new IoTSmartStairSwitch();
        stairSwitch.setSmartId(motion.getUuid());
        stairSwitch.setDevIdOwner(wallSwitch.uuid);
        stairSwitch.setElmOwner(wallSwitch.elements[0]);
        stairSwitch.setDevIdExt(light.uuid);
        stairSwitch.setElmExt(light.elements[0]);
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> SdkSession.<IoTSmartStairSwitch>result(cb -> smarts.bindSmartFeatureStairSwitch(stairSwitch, cb)));
        // This refusal carries error code 0, not the -1 seen in other refusals.
        assertTrue(refused.getCause().getMessage().startsWith("0 "));
        // No trigger is left behind from the refused binding.
        assertTrue(smarts.getSmartTriggers(motion.getUuid()).isEmpty());
    }

    /** The device takes the commands, then the gateway the schedule; unbinding deletes the smart from both. */
    @Test
    void deviceScheduleIsKeptByTheHubAndDroppedWithItsSmart() throws Exception {
        int elm = light.elements[0];
        HashMap<Integer, int[]> on = new HashMap<>();
        on.put(elm, new int[]{1, 1});
        // 22:00 on weekdays 0 and 6, turning the light's first element to {1, 1}.
        IoTSmartSchedule schedule = result(cb -> smarts.createSmartDeviceSchedule("Night light", light.uuid, 22, 0, new int[]{0, 6}, on, cb));
        // appTime counts minutes from midnight: 22 * 60 = 1320.
        assertEquals(22 * 60, schedule.getAppTime());
        // The schedule's owner is the smart made for it; that smart's smid keys the light's
        // command copy.
        int smid = smid(smarts.get(schedule.getOwnerId()));
        assertArrayEquals(new int[]{1, 1}, light.smartCmds.get(smid).cmds.get(elm));
        // The gateway receives the schedule after the SDK has reported, so the test polls for it.
        until(() -> hub.gateway().schedules.containsKey(schedule.getUuid()));
        // The gateway's record holds the smid followed by one minute-of-week per weekday: 1320 for
        // weekday 0 and 1320 + 6 * 1440 = 9960 for weekday 6.
        assertArrayEquals(new int[]{smid, 22 * 60, 22 * 60 + 6 * 1440}, hub.gateway().schedules.get(schedule.getUuid()));

        SdkSession.<IoTSmartSchedule>result(cb -> smarts.unboundSmartDeviceSchedule(schedule.getUuid(), cb));
        // Unbinding a device schedule also deletes its owning smart from the SDK.
        assertNull(smarts.get(schedule.getOwnerId()));
        // The gateway's schedule and the light's commands are both removed with no callback, so
        // both are polled together.
        until(() -> !hub.gateway().schedules.containsKey(schedule.getUuid()) && !light.smartCmds.containsKey(smid));
    }

    /**
     * A check brings back a command the device has an older copy of, and removes one the app no
     * longer has (status 0: the app holds no command for that device).
     */
    @Test
    void checkSyncRepairsTheDevicesCopies() throws Exception {
        IoTSmart scene = result(cb -> smarts.createSmartScene("Reading", 0, null, cb));
        int smid = smid(scene);
        int elm = light.elements[0];
        SdkSession.<IoTSmartCmd>result(cb -> smarts.bindDeviceSmartCmd(scene.getUuid(), light.uuid, cmds(elm, 1, 1), cb));
        HubDevice.SmartCmd older = light.smartCmds.get(smid);
        // cfm 0 and the value {1, 0} make the light's copy differ from the SDK's cfm and value {1,
        // 1}.
        older.cfm = 0;
        older.cmds.put(elm, new int[]{1, 0});
        // A command the SDK never bound, placed on the switch under the same smid.
        HubDevice.SmartCmd unknown = new HubDevice.SmartCmd();
        unknown.cfm = 1;
        unknown.cmds.put(wallSwitch.elements[0], new int[]{1, 1});
        wallSwitch.smartCmds.put(smid, unknown);

        // No callback: until polls until the light holds {1, 1} again and the switch has no entry
        // for the smid.
        smarts.requestCheckSync(scene.getUuid());
        until(() -> Arrays.equals(new int[]{1, 1}, light.smartCmds.get(smid).cmds.get(elm)) && !wallSwitch.smartCmds.containsKey(smid));
    }

    private static HashMap<Integer, IoTTargetCmd> cmds(int elm, int... value) {
        HashMap<Integer, IoTTargetCmd> cmds = new HashMap<>();
        // Every command built here passes 0 as the first IoTTargetCmd argument; only the element
        // and value vary.
        cmds.put(elm, new IoTTargetCmd(0, value));
        return cmds;
    }

    /** The smart's id on the devices, as the SDK stores it. */
    private static int smid(IoTSmart smart) {
        // Looks the smart up again by uuid and serialises it with the SDK's own JSON util to read
        // the smid field; a stored smart without smid makes getAsInt throw NullPointerException.
        return JsonParser.parseString(SmartSdk.getJsonUtil().toJson(smarts.get(smart.getUuid()))).getAsJsonObject().get("smid").getAsInt();
    }

    /** For what the hub does after the SDK has reported (no callback tells of it). */
    private static void until(BooleanSupplier done) throws Exception {
        // TIMEOUT is in seconds, converted here to a millisecond deadline.
        long end = System.currentTimeMillis() + SdkSession.TIMEOUT * 1000;
        // The condition is checked before any sleep, so one that is already true returns at once.
        while (!done.getAsBoolean()) {
            // Throws rather than returning, so a hub that never catches up fails the test.
            if (System.currentTimeMillis() > end)
                throw new TimeoutException();
            Thread.sleep(50);
        }
    }
}
