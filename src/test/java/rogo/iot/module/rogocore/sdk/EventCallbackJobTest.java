package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.standin.SdkSession;

/**
 * A change another app of the user makes through the cloud reaches a registered event
 * callback as a cloud event with its id, after the SDK has synced it; a change of this app comes as
 * an app action, and the cloud's echo of it (tagged with this app's id) is no cloud event.
 */
class EventCallbackJobTest {
    private static final String USER = "events@example.com";

    @BeforeAll
    static void start() throws Exception {
        SdkSession.start();
        SdkSession.signInAtHome(USER, "secret-1");
    }

    @Test
    void cloudChangesAndAppActionsReachTheCallback() throws Exception {
        CompletableFuture<String> appAction = new CompletableFuture<>();
        List<String> cloudEvents = new CopyOnWriteArrayList<>();
        SmartSdk.registerEventCallback(new SmartSdkEventCallback() {
            public void onCloudConnectionReady(boolean isReady) { }
            public void onEvent(IoTEventNotify event, String id) {
                synchronized (cloudEvents) {
                    cloudEvents.add(event + " " + id);
                    cloudEvents.notifyAll();
                }
            }
            public void onEventAppAction(IoTEventNotify event, String id) {
                if (event == IoTEventNotify.ESMC)
                    appAction.complete(id);
            }
            public void onEntityDataSynced(int entityType) { }
            public void onAllDataResyned() { }
        });
        SdkSession.awaitMqtt();

        // another app of the same user adds a location: ELC from the cloud's event, or ELU when that
        // came before the SDK's subscription and the check sync after connecting found the change
        String cabin = SdkSession.otherApp(USER, "location/add", "{\"label\":\"Cabin\",\"desc\":\"\"}").getAsJsonObject().get("uuid").getAsString();
        await(cloudEvents, () -> cloudEvents.contains("ELC " + cabin) || cloudEvents.contains("ELU " + cabin));
        assertEquals("Cabin", SmartSdk.locationHandler().get(cabin).getLabel());

        // this app's own change is an app action; when another app then renames it, the first cloud
        // event on it is that rename: the cloud's echo of this app's own change was no cloud event
        IoTSmart scene = SdkSession.result(cb -> SmartSdk.smartFeatureHandler().createSmartScene("Movie night", 0, null, cb));
        assertEquals(scene.getUuid(), appAction.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        SdkSession.otherApp(USER, "smart/update", "{\"uuid\":\"" + scene.getUuid() + "\",\"label\":\"Cinema\"}");
        await(cloudEvents, () -> cloudEvents.contains("ESMU " + scene.getUuid())
                && "Cinema".equals(SmartSdk.smartFeatureHandler().get(scene.getUuid()).getLabel()));
        assertEquals("ESMU " + scene.getUuid(), cloudEvents.stream().filter(e -> e.endsWith(scene.getUuid())).findFirst().get());
    }

    /** Callbacks that unregister themselves at their first app action each still get it. */
    @Test
    void oneShotCallbacksEachGetTheAppAction() throws Exception {
        List<CompletableFuture<String>> got = List.of(new CompletableFuture<>(), new CompletableFuture<>());
        for (CompletableFuture<String> future : got) {
            SmartSdk.registerEventCallback(new SmartSdkEventCallback() {
                public void onCloudConnectionReady(boolean isReady) { }
                public void onEvent(IoTEventNotify event, String id) { }
                public void onEventAppAction(IoTEventNotify event, String id) {
                    SmartSdk.unregisterEventCallback(this);
                    future.complete(id);
                }
                public void onEntityDataSynced(int entityType) { }
                public void onAllDataResyned() { }
            });
        }
        IoTSmart scene = SdkSession.result(cb -> SmartSdk.smartFeatureHandler().createSmartScene("Reading", 0, null, cb));
        for (CompletableFuture<String> future : got)
            assertEquals(scene.getUuid(), future.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
    }

    /** Waits, on the events' lock, until the condition holds. */
    private static void await(Object events, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(SdkSession.TIMEOUT);
        synchronized (events) {
            while (!condition.getAsBoolean()) {
                long left = end - System.currentTimeMillis();
                assertTrue(left > 0, "no such event: " + events);
                events.wait(left);
            }
        }
    }

    /** A REST write of another app of the user: its own token and app id. */}
