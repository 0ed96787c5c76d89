package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.standin.SdkSession.await;
import static rogo.iot.standin.SdkSession.signal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Device and group control, and device state and sensor logs, against the hub
 * stand-in: a gateway with a mesh light, a two-gang mesh switch and a zigbee sensor in the app's
 * location, reached over MQTT.
 */
class DeviceControlJobTest {
    private static final String USER = "control@example.com";
    private static final String PASSWORD = "secret-1";

    private static HubStandIn hub;
    private static HubDevice light;
    private static HubDevice wallSwitch;
    private static HubDevice sensor;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub(USER, PASSWORD);
        light = SdkSession.addDevice(hub, "Light", HubStandIn.MESH_LIGHT_MODEL, 1);
        wallSwitch = SdkSession.addDevice(hub, "Switch", HubStandIn.MESH_SWITCH_MODEL, 2);
        sensor = SdkSession.addDevice(hub, "Sensor", HubStandIn.ZIGBEE_SENSOR_MODEL, 1);
    }

    /** The command reaches the device, and the device's state notify reaches the app. */
    @Test
    void deviceControlReachesTheDeviceAndItsStateComesBack() throws Exception {
        int elm = light.elements[0];
        signal("state:" + light.uuid).drainPermits();
        SmartSdk.controlHandler().controlDevicePower(light.uuid, elm, true, null);
        await("state:" + light.uuid);
        assertArrayEquals(new int[]{1, 1}, light.get(elm, 1));
        assertTrue(SmartSdk.stateHandler().getObjState(light.uuid).isOn(elm));

        // a control naming several elements changes each of them on the device
        signal("state:" + wallSwitch.uuid).drainPermits();
        SmartSdk.controlHandler().controlDevicePower(wallSwitch.uuid, wallSwitch.elements, true, null);
        await("state:" + wallSwitch.uuid, wallSwitch.elements.length);
        for (int e : wallSwitch.elements)
            assertArrayEquals(new int[]{1, 1}, wallSwitch.get(e, 1));
    }

    /** A room control reaches the devices bound to the room, a location control all; only the notifies set the app's state. */
    @Test
    void groupAndLocationControlsReachTheirDevices() throws Exception {
        IoTGroup room = SdkSession.result(cb -> SmartSdk.groupHandler().createGroup("Living room", "", cb));
        SdkSession.<IoTDevice>result(cb -> SmartSdk.deviceHandler().setDeviceGroup(light.uuid, room.getUuid(), cb));
        SdkSession.<IoTDevice>result(cb -> SmartSdk.deviceHandler().setDeviceGroup(wallSwitch.uuid, room.getUuid(), cb));

        for (boolean on : new boolean[]{true, false}) {
            signal("state:" + light.uuid).drainPermits();
            signal("state:" + wallSwitch.uuid).drainPermits();
            SmartSdk.controlHandler().controlGroupPower(on ? room.getUuid() : null, on, 0, null);
            await("state:" + light.uuid);
            // the notify is read element by element, with a callback after each
            await("state:" + wallSwitch.uuid, wallSwitch.elements.length);
            assertEquals(on, SmartSdk.stateHandler().getObjState(light.uuid).isOn(light.elements[0]));
            for (int elm : wallSwitch.elements)
                assertEquals(on, SmartSdk.stateHandler().getObjState(wallSwitch.uuid).isOn(elm));
        }

        // the light's dim, kelvin and colour controls of the room reach it too
        signal("state:" + light.uuid).drainPermits();
        SmartSdk.controlHandler().controlDim(room.getUuid(), true, 500, null);
        SmartSdk.controlHandler().controlKelvin(room.getUuid(), true, 4000, null);
        SmartSdk.controlHandler().controlLightHsv(room.getUuid(), true, new float[]{120f, 0.5f, 1f}, null);
        await("state:" + light.uuid, 3);
        assertArrayEquals(new int[]{28, 500}, light.get(light.elements[0], 28));
        assertArrayEquals(new int[]{29, 4000}, light.get(light.elements[0], 29));
        assertArrayEquals(new int[]{31, 1200, 500, 1000}, light.get(light.elements[0], 31));
    }

    /** Out-of-range input is refused at once and not sent (a sent control would set the app's state at once). */
    @Test
    void invalidControlIsRefusedAndNotSent() throws Exception {
        CompletableFuture<IoTAckStatus> status = new CompletableFuture<>();
        SmartSdk.controlHandler().controlDim(light.uuid, false, 1001, new AckStatusCallback(2000) {
            @Override
            public void onStatus(int ackId, IoTAckStatus ackStatus, int detail) {
                status.complete(ackStatus);
            }
        });
        assertEquals(IoTAckStatus.FailureByInput, status.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        assertNotEquals(1001, SmartSdk.stateHandler().getObjState(light.uuid).getElementState(light.elements[0]).getDim());
    }

    /** A ping brings the state the device has, here a reading it never reported. */
    @Test
    void pingBringsTheDeviceState() throws Exception {
        sensor.set(1, 50, 730);
        assertNotEquals(730, SmartSdk.stateHandler().getObjState(sensor.uuid).getElementState(1).getLux());
        SdkSession.success(cb -> SmartSdk.stateHandler().pingDeviceState(sensor.uuid, cb));
        assertEquals(730, SmartSdk.stateHandler().getObjState(sensor.uuid).getElementState(1).getLux());
    }

    /** The day's log of an attribute comes back and getSensorLog returns its latest row. */
    @Test
    void sensorLogRowsAreReturned() throws Exception {
        sensor.set(1, 48, 253);
        sensor.set(1, 48, 261);
        signal("log:" + sensor.uuid).drainPermits();
        SmartSdk.stateHandler().pingLogSensorDevice(sensor.uuid, 1, 48);
        await("log:" + sensor.uuid);
        IoTLogSensor log = SmartSdk.stateHandler().getSensorLog(sensor.uuid, 1, 48);
        assertArrayEquals(new int[]{48, 261}, log.getData());
        assertEquals(2, log.getCp());
    }
}
