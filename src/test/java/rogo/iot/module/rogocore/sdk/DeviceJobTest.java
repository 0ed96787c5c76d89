package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Devices, the cloud side: a device another app adds for the user reaches the SDK's device list, and
 * the SDK's rename, room move and delete reach the cloud; a device deleted behind the hub
 * stand-in's gateway leaves the gateway.
 */
class DeviceJobTest {
    private static final String USER = "devices@example.com";
    private static final String PASSWORD = "secret-1";

    private static HubStandIn hub;

    @BeforeAll
    static void signIn() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub(USER, PASSWORD);
    }

    @Test
    void deviceAddedElsewhereIsListedThenRenamedMovedAndDeleted() throws Exception {
        IoTLocation home = SdkSession.result(cb -> SmartSdk.locationHandler().createLocation("Home", "", cb));
        SmartSdk.setAppLocation(home.getUuid());
        IoTGroup living = SdkSession.result(cb -> SmartSdk.groupHandler().createGroup("Living room", "", cb));
        IoTGroup kitchen = SdkSession.result(cb -> SmartSdk.groupHandler().createGroup("Kitchen", "", cb));

        // another app of the user adds an IP camera (protocol 239: group moves are cloud-only); the SDK
        // gets it by the cloud's event (EDC) or, had that come before its subscription, by the check
        // sync that follows the MQTT connection (EDU)
        CompletableFuture<String> synced = new CompletableFuture<>();
        SmartSdk.registerEventCallback(new SmartSdkEventCallback() {
            public void onCloudConnectionReady(boolean isReady) { }
            public void onEvent(IoTEventNotify event, String desc) {
                if (event == IoTEventNotify.EDC || event == IoTEventNotify.EDU)
                    synced.complete(desc);
            }
            public void onEventAppAction(IoTEventNotify event, String desc) { }
            public void onEntityDataSynced(int entityType) { }
            public void onAllDataResyned() { }
        });
        SdkSession.awaitMqtt();
        String token = login();
        String body = String.format("[{\"label\":\"Camera\",\"mac\":\"0a1b2c3d4e5f\",\"productId\":\"RGCMIP000D0001\",\"protocolCtl\":239,"
                + "\"locationId\":\"%s\",\"groupId\":\"%s\",\"elementIds\":[2],\"productInfos\":[214,13,0]}]", home.getUuid(), living.getUuid());
        String uuid = JsonParser.parseString(call("POST", "api/device/add", token, body).body())
                .getAsJsonArray().get(0).getAsJsonObject().get("uuid").getAsString();
        assertEquals(uuid, synced.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        assertEquals(List.of("Camera"), SmartSdk.deviceHandler().getAll().stream().map(IoTDevice::getLabel).toList());
        assertEquals(living.getUuid(), SmartSdk.deviceHandler().get(uuid).getGroupId());

        IoTDevice renamed = SdkSession.result(cb -> SmartSdk.deviceHandler().updateDeviceLabel(uuid, "Front door", null, cb));
        assertEquals("Front door", renamed.getLabel());
        // renaming only an element keeps the device's name
        HashMap<Integer, String> lens = new HashMap<>(Map.of(2, "Lens"));
        IoTDevice lensRenamed = SdkSession.result(cb -> SmartSdk.deviceHandler().updateDeviceLabel(uuid, null, lens, cb));
        assertEquals("Front door", lensRenamed.getLabel());
        assertEquals("Lens", lensRenamed.getElementLabel(2));
        IoTDevice moved = SdkSession.result(cb -> SmartSdk.deviceHandler().setDeviceGroup(uuid, kitchen.getUuid(), cb));
        assertEquals(kitchen.getUuid(), moved.getGroupId());
        assertEquals(List.of(uuid), SmartSdk.deviceHandler().getByGroup(kitchen.getUuid()).stream().map(IoTDevice::getUuid).toList());
        // the other app sees the edits
        JsonObject cloud = JsonParser.parseString(call("GET", "api/device/get/" + uuid, token, null).body()).getAsJsonObject();
        assertEquals("Front door", cloud.get("label").getAsString());
        assertEquals(kitchen.getUuid(), cloud.get("groupId").getAsString());

        assertTrue(SdkSession.<Boolean>result(cb -> SmartSdk.deviceHandler().delete(uuid, cb)));
        assertNull(SmartSdk.deviceHandler().get(uuid));
        assertTrue(SmartSdk.deviceHandler().getAll().isEmpty());
        assertEquals(404, call("GET", "api/device/get/" + uuid, token, null).statusCode());
    }

    /** The SDK reports the delete once it has sent the removal to the gateway, which then drops the device. */
    @Test
    void deviceDeletedBehindTheGatewayLeavesIt() throws Exception {
        HubDevice light = SdkSession.addDevice(hub, "Light", HubStandIn.MESH_LIGHT_MODEL, 1);
        assertTrue(SdkSession.<Boolean>result(cb -> SmartSdk.deviceHandler().delete(light.uuid, cb)));
        for (long end = System.currentTimeMillis() + 10000; hub.devices().contains(light) && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        assertTrue(hub.devices().isEmpty());
    }

    /** A device no longer in the store (deleted elsewhere) is refused, not left unanswered. */
    @Test
    void deleteOfAnUnknownDeviceIsRefused() throws Exception {
        SdkSession.awaitMqtt();
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> SdkSession.<Boolean>result(cb -> SmartSdk.deviceHandler().delete("0123456789abcdef0123456789abcdef", cb)));
        assertEquals("-1 Not found device id", refused.getCause().getMessage());
    }

    /** The other app signs in to the same account through the open API. */
    private static String login() throws Exception {
        HttpResponse<String> reply = call("POST", "openapi.vendor.example/api/v1/authen/login", null,
                String.format("{\"email\":\"%s\",\"password\":\"%s\"}", USER, PASSWORD));
        return JsonParser.parseString(reply.body()).getAsJsonObject().get("access_token").getAsString();
    }

    private static HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SdkSession.standIn.url() + path))
                .header("x-appkey", SdkSession.APP_KEY).header("x-appsecret", SdkSession.APP_SECRET)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null)
            request.header("Authorization", "Bearer " + token);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
