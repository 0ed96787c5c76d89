package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.standin.SdkSession.status;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Device diagnostics and device configuration writes against the hub stand-in: a
 * gateway with a mesh light and a zigbee sensor, reached over MQTT.
 */
class DeviceDiagnosticsJobTest {
    private static HubStandIn hub;
    private static HubDevice light;
    private static HubDevice sensor;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub("diagnostics@example.com", "secret-1");
        light = SdkSession.addDevice(hub, "Light", HubStandIn.MESH_LIGHT_MODEL, 1);
        sensor = SdkSession.addDevice(hub, "Sensor", HubStandIn.ZIGBEE_SENSOR_MODEL, 1);
    }

    /** Locate and silence alarm reach the device, whose acks the caller gets; an element it lacks is refused. */
    @Test
    void locateAndSilenceAlarmAreAcked() throws Exception {
        assertTrue(status(cb -> SmartSdk.controlHandler().locatePositionDevice(light.uuid, light.elements[0], 10, cb)));
        assertFalse(status(cb -> SmartSdk.controlHandler().locatePositionDevice(light.uuid, 0x7FFF, 10, cb)));
        assertTrue(status(cb -> SmartSdk.controlHandler().silenceAlarm(sensor.uuid, cb)));
    }

    /** The device's ack ends the self-test with one onSuccess, not a later timeout failure; its failure code reaches the caller. */
    @Test
    void selfTestReportsTheDeviceAnswerOnce() throws Exception {
        CompletableFuture<String> first = new CompletableFuture<>();
        CompletableFuture<String> second = new CompletableFuture<>();
        SmartSdk.controlHandler().requestSelfTestDevice(sensor.uuid, 1, results(first, second));
        assertEquals("success", first.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        // the 1 s test window passes without another answer
        assertThrows(TimeoutException.class, () -> second.get(3, TimeUnit.SECONDS));

        CompletableFuture<String> refused = new CompletableFuture<>();
        SmartSdk.controlHandler().requestSelfTestDevice(sensor.uuid, 0x7FFF, 10, results(refused, new CompletableFuture<>()));
        assertEquals("1 RepliedStatusFailure", refused.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
    }

    /** A stopped self-test gets no answer, though the device still answers the command. */
    @Test
    void stoppedSelfTestIsNotAnswered() throws Exception {
        CompletableFuture<String> stopped = new CompletableFuture<>();
        SmartSdk.controlHandler().requestSelfTestDevice(light.uuid, 10, results(stopped, stopped));
        SmartSdk.controlHandler().stopSelfTestDevice();
        // the hub answers in order: once the next test is answered, the stopped one was too
        SdkSession.<HashMap<String, IoTSelfTestResult>>result(cb -> SmartSdk.controlHandler().requestSelfTestDeviceNwk(light.uuid, 10, cb));
        assertFalse(stopped.isDone());
    }

    /** The gateway's network self-test brings each device of its network with the values its elements hold. */
    @Test
    void networkSelfTestReportsEveryDeviceOfTheNetwork() throws Exception {
        light.set(light.elements[0], 28, 640);
        HashMap<String, IoTSelfTestResult> results = SdkSession.result(cb -> SmartSdk.controlHandler().requestSelfTestDeviceNwk(hub.gateway().uuid, 10, cb));
        assertEquals(Set.of(hub.gateway().uuid, light.uuid, sensor.uuid), results.keySet());
        assertArrayEquals(new int[]{28, 640}, results.get(light.uuid).getAttValue(light.elements[0], 28));
    }

    /** A device setting and an equalizer setting are written to the device and acked. */
    @Test
    void settingsAreWrittenAndAcked() throws Exception {
        int elm = light.elements[0];
        assertEquals(IoTAckStatus.RepliedStatusSuccess, ack(cb -> SmartSdk.controlHandler().setDeviceSetting(light.uuid, elm, new int[]{17, 2}, cb)));
        assertArrayEquals(new int[]{17, 2}, light.get(elm, 17));
        HubDevice gateway = hub.gateway();
        assertEquals(IoTAckStatus.RepliedStatusSuccess, ack(cb -> SmartSdk.controlHandler().setEqualizerSetting(gateway.uuid, new int[]{57, 3, 6, 0, 4}, cb)));
        assertArrayEquals(new int[]{57, 3, 6, 0, 4}, gateway.get(gateway.elements[0], 57));
    }

    private static IoTAckStatus ack(Consumer<AckStatusCallback> call) throws Exception {
        CompletableFuture<IoTAckStatus> status = new CompletableFuture<>();
        call.accept(new AckStatusCallback(5000, 0, true) {
            @Override
            public void onStatus(int ackId, IoTAckStatus ackStatus, int detail) {
                if (ackStatus != IoTAckStatus.AckIdAssigned && ackStatus != IoTAckStatus.Delivered)
                    status.complete(ackStatus);
            }
        });
        return status.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }

    /** A self-test callback completing first, then second, with "success" or "code message". */
    private static SuccessRequestCallback results(CompletableFuture<String> first, CompletableFuture<String> second) {
        return new SuccessRequestCallback() {
            @Override
            public void onSuccess() {
                answer("success");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                answer(errorCode + " " + message);
            }

            private void answer(String result) {
                if (!first.complete(result)) {
                    second.complete(result);
                }
            }
        };
    }
}
