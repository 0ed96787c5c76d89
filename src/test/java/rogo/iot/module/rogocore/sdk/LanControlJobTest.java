package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.NetworkInterface;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubLan;
import rogo.iot.standin.hub.HubStandIn;

/**
 * LAN-first device control: the app finds the location's gateway by mDNS
 * and sends it the control over TCP; the gateway has left the broker, so the ack and the state
 * notify can only come back over TCP. mDNS runs on loopback (SdkSession's setting), which needs
 * multicast on (.ci/run turns it on); without it the class is skipped. Then, with local control
 * disabled, controls go over MQTT again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LanControlJobTest {
    private static HubStandIn hub;
    private static HubLan lan;
    private static HubDevice light;

    @BeforeAll
    static void setUp() throws Exception {
        assumeTrue(NetworkInterface.getByName("lo").supportsMulticast(), "no multicast on loopback (ip link set lo multicast on): no mDNS");
        SdkSession.start();
        hub = SdkSession.startHub("lan@example.com", "secret-1");
        light = SdkSession.addDevice(hub, "Light", HubStandIn.MESH_LIGHT_MODEL, 1);
        lan = HubLan.start(hub);
        hub.leaveBroker();
    }

    @Test
    @Order(1)
    void controlReachesTheDeviceOverTheLanAndItsAckAndStateComeBack() throws Exception {
        int elm = light.elements[0];
        SdkSession.signal("state:" + light.uuid).drainPermits();
        // The SDK tells no one when it finds the gateway (it browses the location's service 10 s
        // after sign-in); until then a control goes to the broker, where no hub answers.
        long deadline = System.currentTimeMillis() + 2 * SdkSession.TIMEOUT * 1000;
        IoTAckStatus status;
        do {
            status = powerOn(elm);
        } while (status == IoTAckStatus.Timeout && System.currentTimeMillis() < deadline);
        assertEquals(IoTAckStatus.RepliedStatusSuccess, status);
        SdkSession.await("state:" + light.uuid);
        assertArrayEquals(new int[]{1, 1}, light.get(elm, 1));
    }

    /** With the gateway found on the LAN (test 1) and back on the broker, the control does not go over TCP. */
    @Test
    @Order(2)
    void withLocalControlDisabledTheControlGoesOverMqtt() throws Exception {
        int elm = light.elements[0];
        hub.joinBroker();
        SmartSdk.disableLocalControl();
        int frames = lan.received();
        SdkSession.signal("state:" + light.uuid).drainPermits();
        SmartSdk.controlHandler().controlDevicePower(light.uuid, new int[]{elm}, false, null);
        SdkSession.await("state:" + light.uuid);
        assertArrayEquals(new int[]{1, 0}, light.get(elm, 1));
        assertEquals(frames, lan.received());
    }

    /** Power on with an ack awaited 2 s: the first final status. */
    private static IoTAckStatus powerOn(int elm) throws Exception {
        CompletableFuture<IoTAckStatus> status = new CompletableFuture<>();
        SmartSdk.controlHandler().controlDeviceAttribute(light.uuid, new int[]{elm}, new int[]{1, 1}, new AckStatusCallback(2000) {
            @Override
            public void onStatus(int ackId, IoTAckStatus ackStatus, int detail) {
                if (ackStatus == IoTAckStatus.Timeout || ackStatus == IoTAckStatus.RepliedStatusSuccess
                        || ackStatus == IoTAckStatus.RepliedStatusFailure || ackStatus == IoTAckStatus.FailureByInput)
                    status.complete(ackStatus);
            }
        });
        return status.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }
}
