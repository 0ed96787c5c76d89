package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubStandIn;

/**
 * RF devices paired through the gateway of the hub stand-in: one of a known model added as
 * a sub-device, one of no known model added as an element of the gateway and unpaired again.
 */
class RfPairingJobTest {
    private static final String USER = "rf@example.com";
    private static final String PASSWORD = "secret-1";
    private static final int PAIRING_SECONDS = 10;
    private static final HubStandIn.Pairing SWITCH = new HubStandIn.Pairing("Wall switch", "Vendor", HubStandIn.RF_SWITCH_MODEL, 3, 1);
    private static final HubStandIn.Pairing REMOTE = new HubStandIn.Pairing("Doorbell", "Other", null, 17, 1, 2);

    private static HubStandIn hub;
    private static String gatewayId;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub(USER, PASSWORD);
        gatewayId = hub.gateway().uuid;
    }

    /** The gateway answers the check; a device of a known model it pairs is added behind it. */
    @Test
    void pairedDeviceOfKnownModelIsAddedBehindTheGateway() throws Exception {
        assertEquals(gatewayId, SdkSession.<String>result(cb -> SmartSdk.configRfDeviceHandler().checkRfGatewayAvailable(cb::onSuccess)));

        IoTPairedRfDevice paired = pair(SWITCH);
        assertEquals(HubStandIn.RF_SWITCH_MODEL, paired.getProductId());
        IoTDevice device = SdkSession.result(cb -> SmartSdk.configRfDeviceHandler().syncDeviceToCloud(gatewayId, "Stairs", null, paired, cb));
        assertEquals(gatewayId, device.getRootUuid());
        assertEquals("Stairs", SmartSdk.deviceHandler().get(device.getUuid()).getElementInfos().get(1).getLabel());
        assertNotNull(hub.device(device.getEid()));
    }

    /** A device of no known model becomes an element of the gateway at its RF address; unpairing removes it. */
    @Test
    void deviceOfUnknownModelIsAGatewayElementUntilUnpaired() throws Exception {
        IoTPairedRfDevice paired = pair(REMOTE);
        int address = paired.getAddress();
        IoTDevice gateway = SdkSession.result(cb -> SmartSdk.configRfDeviceHandler().syncDeviceToCloud(gatewayId, "Doorbell", null, paired, cb));
        assertEquals(gatewayId, gateway.getUuid());
        IoTElementInfo element = SmartSdk.deviceHandler().get(gatewayId).getElementInfos().get(address);
        assertEquals("Doorbell", element.getLabel());
        assertArrayEquals(new int[]{1, 2}, element.getAttrs());
        assertTrue(hub.gateway().hasElement(address));

        SdkSession.<IoTDevice>result(cb -> SmartSdk.configRfDeviceHandler().unpairRfDevice(gatewayId, address, cb));
        assertNull(SmartSdk.deviceHandler().get(gatewayId).getElementInfos().get(address));
        assertFalse(hub.gateway().hasElement(address));
        // unpaired again, the gateway refuses: the caller hears of it
        assertThrows(ExecutionException.class,
                () -> SdkSession.<IoTDevice>result(cb -> SmartSdk.configRfDeviceHandler().unpairRfDevice(gatewayId, address, cb)));
    }

    /** Quick pairing pairs and adds the device, and returns its element. */
    @Test
    void quickPairAddsThePairedDevice() throws Exception {
        hub.readyToPair(IoTMsgCmdSection.RF, SWITCH);
        IoTElementInfo element = SdkSession.result(cb -> SmartSdk.configRfDeviceHandler().quickPairRfDevice(gatewayId, PAIRING_SECONDS, 1, cb));
        assertEquals("Wall switch", element.getLabel());
        assertEquals(1, SmartSdk.deviceHandler().getAll().stream()
                .filter(d -> gatewayId.equals(d.getRootUuid()) && "Wall switch".equals(d.getElementInfos().get(1).getLabel())).count());
    }

    /** Adding a paired device behind a gateway the app does not hold fails instead of never answering. */
    @Test
    void syncBehindUnknownGatewayFails() throws Exception {
        IoTPairedRfDevice paired = pair(SWITCH);
        ExecutionException failed = assertThrows(ExecutionException.class, () -> SdkSession.<IoTDevice>result(
                cb -> SmartSdk.configRfDeviceHandler().syncDeviceToCloud("0123456789abcdef01234567", "Stairs", null, paired, cb)));
        assertEquals("-1 gateway not found", failed.getCause().getMessage());
    }

    private static IoTPairedRfDevice pair(HubStandIn.Pairing device) throws Exception {
        hub.readyToPair(IoTMsgCmdSection.RF, device);
        CompletableFuture<IoTPairedRfDevice> paired = new CompletableFuture<>();
        SmartSdk.configRfDeviceHandler().startPairingRf(gatewayId, PAIRING_SECONDS, 1, new PairRfDeviceCallback() {
            @Override
            public void onPairedDevice(IoTPairedRfDevice pairedRfDevice) {
                paired.complete(pairedRfDevice);
            }

            @Override
            public void onNoDevicePaired() {
                paired.completeExceptionally(new IllegalStateException("no device paired"));
            }
        });
        return paired.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }
}
