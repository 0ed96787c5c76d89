/*
 * Sends byte commands built by IoTCliDevBuilder through a RogoCliHandler and checks the effect on
 * devices held by a hub from SdkSession. Device and group commands are checked by reading the
 * light's attribute 1 after its state notify. Smart activation is checked by a hook registered on
 * the hub before sending. Unknown targets must make sendCommand return false. The light, its group
 * binding and the hub are shared by all tests.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.cli.RogoCliHandler;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.share.clidevice.IoTCliDevBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Binary commands of the CLI module (RogoCliHandler.sendCommand, built with
 * IoTCliDevBuilder) reach the hub stand-in's devices through the app's CLI handler: device control
 * (opcode 1), group control (2), location control (3) and smart activation (6), each answering
 * whether it was handled.
 */
class CliControlJobTest {
    /**
     * One handler and one builder serve every test; the builder returns byte arrays, and
     * sendCommand reports whether the command was handled.
     */
    private static final RogoCliHandler cli = new RogoCliHandler();
    private static final IoTCliDevBuilder builder = new IoTCliDevBuilder();

    private static HubStandIn hub;
    private static HubDevice light;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        // Signs in as this user and starts the hub that owns the devices added below.
        hub = SdkSession.startHub("cli@example.com", "secret-1");
        light = SdkSession.addDevice(hub, "Light", HubStandIn.MESH_LIGHT_MODEL, 1);
    }

    @Test
    void deviceControlReachesTheDevice() throws Exception {
        int elm = light.elements[0];
        // Forces attribute 1 to 0 first, so reading {1, 1} afterwards can only come from the
        // command.
        light.set(elm, 1, 0);
        // Clears permits left by earlier notifies, so the await below waits for the notify this
        // command causes.
        SdkSession.signal("state:" + light.uuid).drainPermits();
        assertTrue(cli.sendCommand(builder.buildCmdRequestControl(light.uuid, new int[]{elm}, new int[]{1, 1})));
        SdkSession.await("state:" + light.uuid);
        // get returns the attribute id followed by its value, so {1, 1} means attribute 1 now
        // holds 1.
        assertArrayEquals(new int[]{1, 1}, light.get(elm, 1));
    }

    @Test
    void groupAndLocationControlsReachTheirDevices() throws Exception {
        int elm = light.elements[0];
        IoTGroup room = SdkSession.result(cb -> SmartSdk.groupHandler().createGroup("Hall", "", cb));
        // Binding the light into "Hall" is what lets the group command below reach it.
        SdkSession.<IoTDevice>result(cb -> SmartSdk.deviceHandler().setDeviceGroup(light.uuid, room.getUuid(), cb));

        light.set(elm, 1, 0);
        SdkSession.signal("state:" + light.uuid).drainPermits();
        assertTrue(cli.sendCommand(builder.buildCmdRequestControlGroup(room.getUuid(), new int[]{1, 1}, 0)));
        SdkSession.await("state:" + light.uuid);
        assertArrayEquals(new int[]{1, 1}, light.get(elm, 1));

        // The location command targets the app's location and sets attribute 1 back to 0, so {1,
        // 0} shows it reached the light too.
        assertTrue(cli.sendCommand(builder.buildCmdRequestControlLocation(SmartSdk.getAppLocation(), new int[]{1, 0}, 0)));
        SdkSession.await("state:" + light.uuid);
        assertArrayEquals(new int[]{1, 0}, light.get(elm, 1));
    }

    @Test
    void smartActivationReachesTheHubs() throws Exception {
        CompletableFuture<Integer> activated = new CompletableFuture<>();
        // The hook is registered before the scene is activated, so the acknowledgement cannot
        // arrive unobserved; it completes with the smart id read from the command.
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.SMART, IoTMsgCmdSectionExtra.SMART___ACTIVE_BY_USER,
                cmd -> activated.complete(cmd.reader.readCheckSmid()));
        IoTSmart scene = SdkSession.result(cb -> SmartSdk.smartFeatureHandler().createSmartScene("Evening", 0, null, cb));
        assertTrue(cli.sendCommand(builder.buildCmdRequestActiveSmartId(scene.getUuid())));
        // A nonzero id shows the hub received an activation that carried a smart id.
        assertNotEquals(0, activated.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
    }

    /** A control of an unknown device or an activation of an unknown smart answers unhandled. */
    @Test
    void unknownTargetsAnswerAsTheCodeSays() throws Exception {
        // Twenty-four hex digits naming no device or smart created in this class.
        String unknown = "0123456789abcdef01234567";
        assertFalse(cli.sendCommand(builder.buildCmdRequestControl(unknown, new int[]{1}, new int[]{1, 1})));
        assertFalse(cli.sendCommand(builder.buildCmdRequestActiveSmartId(unknown)));
        // A lone byte holding opcode 1, device control, with no payload is also answered
        // unhandled.
        assertFalse(cli.sendCommand(new byte[]{1}));
    }
}
