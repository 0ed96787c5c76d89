package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hubmodule.HubModuleStandIn;

/**
 * The SDK running on a hub (setting rogo.iot.hub), reaching the hub's own module (its
 * stand-in) through SmartSdk.hostDeviceHandler() and the host-device callbacks.
 */
class HostDeviceJobTest {
    private static final String USER = "hub@example.com";
    private static HubModuleStandIn module;
    private static IoTLocation home;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(IoTServiceDevice.HUB_SETTING, "true");
        SdkSession.start();
        home = SdkSession.signInAtHome(USER, "secret-1");
        module = (HubModuleStandIn) IoTServiceDevice.getDevIoT();
    }

    /** A sharing code sent to the hub reaches the app's listener; signing in with it makes the hub a device of that home, whose schedules then reach the hub's module. */
    @Test
    void authenRequestSignsTheHubIntoTheHome() throws Exception {
        String code = SdkSession.result(SmartSdk::requestSharingCode);
        CompletableFuture<String[]> request = new CompletableFuture<>();
        SmartSdk.registerAuthenRequestListener((sharingCode, locationId) -> request.complete(new String[]{sharingCode, locationId}));
        assertTrue(module.requestAuthen(code, home.getUuid()));
        assertArrayEquals(new String[]{code, home.getUuid()}, request.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));

        SdkSession.auth(cb -> SmartSdk.signInWithSharingCodeUser(code, cb));
        String hubId = module.started().get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertEquals(hubId, SmartSdk.hostDeviceHandler().getDeviceId());
        IoTDevice hub = SmartSdk.deviceHandler().get(hubId);
        assertEquals(module.getLocalDevMac(), hub.getMac());
        assertEquals(home.getUuid(), hub.getLocationId());

        // signed in again with a new code: the hub stays the same device and keeps the new code
        String again = SdkSession.result(SmartSdk::requestSharingCode);
        SdkSession.auth(cb -> SmartSdk.signInWithSharingCodeUser(again, cb));
        assertEquals(hubId, SmartSdk.hostDeviceHandler().getDeviceId());
        assertEquals(again.toLowerCase(), SmartSdk.deviceHandler().get(hubId).getDesc());

        // another app of the user schedules a device's command: the hub's module gets the schedule and its command
        JsonObject light = SdkSession.otherApp(USER, "device/add", String.format("[{\"label\":\"Lamp\",\"mac\":\"0a1b2c3d4e60\","
                + "\"productId\":\"RGCMIP000D0001\",\"protocolCtl\":239,\"locationId\":\"%s\",\"elementIds\":[2],\"productInfos\":[214,13,0]}]", home.getUuid()))
                .getAsJsonArray().get(0).getAsJsonObject();
        JsonObject smart = SdkSession.otherApp(USER, "smart/add", String.format(
                "{\"label\":\"Morning\",\"type\":1,\"subType\":0,\"ownerId\":\"%s\",\"locId\":\"%s\"}", light.get("uuid").getAsString(), home.getUuid()))
                .getAsJsonObject();
        int smid = smart.get("smid").getAsInt();
        // the hub has the smart before its schedule comes
        for (long end = System.currentTimeMillis() + 10000; SmartSdk.smartFeatureHandler().get(smart.get("uuid").getAsString()) == null && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        SdkSession.otherApp(USER, "schedule/add", String.format("{\"ownerId\":\"%s\",\"ownerType\":11,\"locationId\":\"%s\",\"mode\":0,\"time\":450,"
                + "\"weekdays\":[1,2],\"cmd\":{\"smid\":%d,\"cmds\":{\"2\":[1,1]}}}", smart.get("uuid").getAsString(), home.getUuid(), smid));
        String scheduled = "schedule:" + smid + ":" + light.get("eid").getAsInt();
        for (long end = System.currentTimeMillis() + 10000; !module.smartCmds().containsKey(scheduled) && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        assertEquals(smid, module.smartCmds().get(scheduled));
    }

    /** checkHostStatus brings the radio status to the registered callbacks, and no longer once unregistered. */
    @Test
    void radioStatusReachesRegisteredCallbacks() {
        List<String> events = new CopyOnWriteArrayList<>();
        LocalDeviceEventCallback callback = events(events);
        SmartSdk.registerHostDeviceEventCallback(callback);
        SmartSdk.hostDeviceHandler().checkHostStatus();
        assertEquals(List.of("mesh:true", "zigbee:true"), events);

        SmartSdk.unregisterHostDeviceEventCallback(callback);
        SmartSdk.hostDeviceHandler().checkHostStatus();
        assertEquals(2, events.size());
    }

    /** A zigbee dongle plugged into the hub is announced, then added to the home, and the hub's module is told. */
    @Test
    void pluggedZigbeeDongleIsAddedAsExternalDevice() throws Exception {
        String dongleMac = "a1b2c3d4e5f6";
        List<String> events = new CopyOnWriteArrayList<>();
        LocalDeviceEventCallback callback = events(events);
        SmartSdk.registerHostDeviceEventCallback(callback);
        module.plugZigbeeDongle(dongleMac);
        SmartSdk.unregisterHostDeviceEventCallback(callback);
        assertEquals(List.of("usb:" + dongleMac), events);

        IoTDevice dongle = SdkSession.result(cb -> SmartSdk.hostDeviceHandler().requestAddZbExternalDevice(dongleMac, cb));
        assertEquals(HubModuleStandIn.ZIGBEE_DONGLE_MODEL, dongle.getProductId());
        assertEquals(home.getUuid(), dongle.getLocationId());
        assertEquals(dongleMac, SmartSdk.deviceHandler().get(dongle.getUuid()).getMac());
        assertEquals(new HubModuleStandIn.ExtDevice(dongleMac, dongle.getUuid(), dongle.getEid()), module.extDevice(dongleMac));
    }

    private static LocalDeviceEventCallback events(List<String> events) {
        return new LocalDeviceEventCallback() {
            @Override
            public void onMeshReady(boolean isReady) {
                events.add("mesh:" + isReady);
            }

            @Override
            public void onZigbeeReady(boolean isReady) {
                events.add("zigbee:" + isReady);
            }

            @Override
            public void onNewZbExternalDevice(String macAddr) {
                events.add("usb:" + macAddr);
            }
        };
    }
}
