package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.standin.SdkSession.result;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Device settings against the hub stand-in: firmware checks and updates (the firmware host answers from
 * the stand-in cloud's catalogue), their progress events, and a device's network connectivity.
 */
class DeviceSettingJobTest {
    private static final List<String> UPDATE = List.of("progress 25", "progress 50", "progress 75", "progress 100", "success");

    private static HubStandIn hub;
    private static HubDevice light;
    private static HubDevice wallSwitch;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub("setting@example.com", "secret-1");
        light = SdkSession.addDevice(hub, "Light", HubStandIn.MESH_LIGHT_MODEL, 1);
        wallSwitch = SdkSession.addDevice(hub, "Switch", HubStandIn.MESH_SWITCH_MODEL, 2);
    }

    /** The check finds a newer release, the update brings it with its progress, and the check then finds none. */
    @Test
    void firmwareCheckAndUpdateBringTheLatestRelease() throws Exception {
        OtaEvents events = new OtaEvents();
        SmartSdk.registerOTADeviceStateCallback(events);
        assertTrue(SdkSession.<Boolean>result(cb -> SmartSdk.deviceHandler().checkNewFirmVersion(light.uuid, cb)));

        assertTrue(SdkSession.<Boolean>result(cb -> SmartSdk.deviceHandler().requestOta(light.uuid, cb)));
        assertEquals(UPDATE, events.take(light.uuid, UPDATE.size()));
        assertEquals("1.1.4", light.firmVer);
        assertFalse(SdkSession.<Boolean>result(cb -> SmartSdk.deviceHandler().checkNewFirmVersion(light.uuid, cb)));
        SmartSdk.unregisterOTADeviceStateCallback(events);
    }

    /** A device whose product has no release: the firmware host refuses, and the check reports it. */
    @Test
    void checkForAProductWithoutFirmwareFails() {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> SdkSession.<Boolean>result(cb -> SmartSdk.deviceHandler().checkNewFirmVersion(wallSwitch.uuid, cb)));
        assertTrue(e.getCause().getMessage().startsWith("404 "));
    }

    /**
     * The settings' update reports only through the registered callbacks; an unregistered one hears
     * nothing more, and updating again to the same release is reported as done before.
     */
    @Test
    void settingsUpdateReportsToTheRegisteredCallbacks() throws Exception {
        OtaEvents leaving = new OtaEvents();
        OtaEvents staying = new OtaEvents();
        SmartSdk.registerOTADeviceStateCallback(leaving);
        SmartSdk.registerOTADeviceStateCallback(staying);
        SmartSdk.settingDeviceHandler().requestOtaDevice(hub.gateway().uuid, new ProgressRequestCallback() { });
        assertEquals(UPDATE, staying.take(hub.gateway().uuid, UPDATE.size()));
        assertEquals(UPDATE, leaving.take(hub.gateway().uuid, UPDATE.size()));
        assertEquals("1.0.7", hub.gateway().firmVer);

        SmartSdk.unregisterOTADeviceStateCallback(leaving);
        SmartSdk.settingDeviceHandler().requestOtaDevice(hub.gateway().uuid, new ProgressRequestCallback() { });
        assertEquals(List.of("failure 0 Device has been ota"), staying.take(hub.gateway().uuid, 1));
        // the callbacks are called in turn: had it stayed registered, it would have had its event by now
        assertNull(leaving.events.poll());
        SmartSdk.unregisterOTADeviceStateCallback(staying);
    }

    /** A ping brings the gateway's network interfaces, here a Wi-Fi link it reports (attribute 45072). */
    @Test
    void networkConnectivityComesWithThePing() throws Exception {
        // interface 1, type 1, up, auth 3, strength 70, no data, IPv4 192.168.1.50
        hub.gateway().set(hub.gateway().elements[0], 45072, 1, 1, 1, 3, 70, 0, 1, 0xC0A8, 0x0132);
        Collection<IoTNetworkConnectivity> links = result(cb -> SmartSdk.settingDeviceHandler().checkDeviceNetworkConnectivity(hub.gateway().uuid, cb));
        assertEquals(1, links.size());
        IoTNetworkConnectivity wifi = links.iterator().next();
        assertEquals(1, wifi.getStatus());
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 50}, wifi.getIpV4());
    }

    /** Records the OTA events of each device as "progress N", "success" or "failure code message". */
    private static final class OtaEvents extends SmartSdkOTADeviceStateCallback {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(String devId) {
            events.add(devId + " success");
        }

        @Override
        public void onOTAProgress(String devId, int progress) {
            events.add(devId + " progress " + progress);
        }

        @Override
        public void onFailure(String devId, int failCode, String message) {
            events.add(devId + " failure " + failCode + " " + message);
        }

        /** The next events, which must be of the device. */
        List<String> take(String devId, int count) throws Exception {
            String[] taken = new String[count];
            for (int i = 0; i < count; i++) {
                String event = events.poll(SdkSession.TIMEOUT, TimeUnit.SECONDS);
                assertTrue(event != null && event.startsWith(devId + " "), "event of " + devId + ": " + event);
                taken[i] = event.substring(devId.length() + 1);
            }
            return List.of(taken);
        }
    }
}
