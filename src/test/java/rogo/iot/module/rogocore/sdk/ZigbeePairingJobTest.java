/*
 * Pairs Zigbee devices through the gateway of a HubStandIn and adds them to the cloud through the
 * SDK's Zigbee handler. setUp starts the SDK session once, signs a user in and starts a hub of the
 * Zigbee hub model, so all tests share the static hub and gatewayId. Each pairing test first calls
 * hub.readyToPair, then starts pairing. The nested Pairing callback turns the SDK's callbacks into
 * futures, which the tests wait on for at most SdkSession.TIMEOUT seconds.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Zigbee devices paired through the gateway of the hub stand-in and added to the cloud.
 */
class ZigbeePairingJobTest {
    /**
     * Account that SdkSession.startHub signs up, verifies and signs in before starting the hub.
     */
    private static final String USER = "zigbee@example.com";
    private static final String PASSWORD = "secret-1";
    /**
     * Pairing window handed to both the plain and the quick pairing calls.
     */
    private static final int PAIRING_SECONDS = 10;
    /** The caller's sub type, which replaces the model's for this sensor model. */
    private static final int SUB_TYPE = 3;
    /**
     * Pairing of a device of the gateway's known sensor model, offered by the hub in two tests.
     */
    private static final HubStandIn.Pairing SENSOR = new HubStandIn.Pairing("Motion sensor", "Vendor", HubStandIn.ZIGBEE_SENSOR_MODEL, 31, 31);

    /**
     * Set once in setUp and shared by every test, so devices paired by one test stay on this hub
     * for the others.
     */
    private static HubStandIn hub;
    private static String gatewayId;

    @BeforeAll
    static void setUp() throws Exception {
        // Must run before startHub, which uses the cloud started here to sign in and to host the
        // hub.
        SdkSession.start();
        hub = SdkSession.startHub(USER, PASSWORD, HubStandIn.ZIGBEE_HUB_MODEL);
        gatewayId = hub.gateway().uuid;
    }

    /** The gateway answers the check; the device it pairs comes back with its model and is added behind it. */
    @Test
    void pairedDeviceIsAddedBehindTheGateway() throws Exception {
        // The found gateways come back through the handler's callback; the assertion below
        // requires that exactly one is found, the one the hub runs.
        Collection<IoTDevice> gateways = SdkSession.result(cb -> SmartSdk.configZigbeeDeviceHandler()
                .checkGatewayAvailable(1, devices -> cb.onSuccess(devices)));
        assertEquals(List.of(gatewayId), gateways.stream().map(IoTDevice::getUuid).toList());
        // List equality checks order as well as content, so the handler must report these product
        // ids in exactly this order.
        assertEquals(List.of(21, 31, 33, 3, 4, 19, 6), SmartSdk.configZigbeeDeviceHandler().getListIotProductSupport(gatewayId));

        // Must come before startPairZigbeeDevice so the hub has a device to report once the
        // pairing window opens.
        hub.readyToPair(IoTMsgCmdSection.ZIGBEE, SENSOR);
        Pairing pairing = new Pairing();
        SmartSdk.configZigbeeDeviceHandler().startPairZigbeeDevice(gatewayId, PAIRING_SECONDS, 0, pairing);
        // If onNotDevicePaired fires instead, get throws an ExecutionException that wraps the
        // IllegalStateException set by Pairing.
        IoTPairedZigbeeDevice paired = pairing.paired.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        SmartSdk.configZigbeeDeviceHandler().stopPairZigbeeDevice(gatewayId);
        assertEquals(HubStandIn.ZIGBEE_SENSOR_MODEL, paired.getIoTProductModel().getModelId());

        // SUB_TYPE is passed here and then checked on the returned device, so the caller's value
        // must win over the model's.
        IoTDevice device = SdkSession.result(cb -> SmartSdk.configZigbeeDeviceHandler()
                .syncDeviceToCloud(gatewayId, paired, "Hall motion", null, SUB_TYPE, cb));
        assertEquals(gatewayId, device.getRootUuid());
        assertEquals(paired.getMac(), device.getMac());
        assertEquals(SUB_TYPE, device.getDevSubType());
        // Reads the label from the SDK's device store rather than from the returned object, so it
        // proves the device was stored.
        assertEquals("Hall motion", SmartSdk.deviceHandler().get(device.getUuid()).getLabel());
        // Looks the device up on the hub by its eid, which shows the add also reached the gateway
        // and not only the cloud.
        assertEquals(paired.getMac(), hub.device(device.getEid()).mac);
    }

    /** A device of no model the gateway knows is reported with what it says of itself. */
    @Test
    void deviceOfUnknownModelIsReported() throws Exception {
        // A null model means the gateway has no product for this device, so pairing should end in
        // onPairedUnknownDevice.
        hub.readyToPair(IoTMsgCmdSection.ZIGBEE, new HubStandIn.Pairing("TS0601", "_TZE200_abc", null, 0x0402));
        Pairing pairing = new Pairing();
        SmartSdk.configZigbeeDeviceHandler().startPairZigbeeDevice(gatewayId, PAIRING_SECONDS, 0, pairing);
        String[] unknown = pairing.unknown.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertEquals("TS0601", unknown[1]);
        assertEquals("_TZE200_abc", unknown[2]);
        // The IEEE address is eight bytes, so its hex form has 16 characters.
        assertEquals(16, unknown[0].length());
    }

    /** Quick pairing pairs and adds the device in one call. */
    @Test
    void quickPairAddsThePairedDevice() throws Exception {
        hub.readyToPair(IoTMsgCmdSection.ZIGBEE, SENSOR);
        // quickSetup ignores progress messages and returns only the finally added device, or
        // throws on onFailure.
        IoTDevice device = SdkSession.quickSetup(cb -> SmartSdk.configZigbeeDeviceHandler()
                .quickPairZigbeeAndSyncDeviceToCloud(gatewayId, PAIRING_SECONDS, 0, "Door motion", null, SUB_TYPE, cb));
        assertEquals(HubStandIn.ZIGBEE_SENSOR_MODEL, device.getProductId());
        assertEquals("Door motion", SmartSdk.deviceHandler().get(device.getUuid()).getLabel());
        assertNotNull(hub.device(device.getEid()));
        assertTrue(SmartSdk.deviceHandler().get(device.getUuid()).getRootUuid().equals(gatewayId));
    }

    /**
     * A CompletableFuture takes only its first completion, so any later callback cannot change a
     * result that has already been read.
     */
    private static final class Pairing implements PairZigbeeDeviceCallback {
        final CompletableFuture<IoTPairedZigbeeDevice> paired = new CompletableFuture<>();
        /** ieee, name, maker. */
        final CompletableFuture<String[]> unknown = new CompletableFuture<>();

        /**
         * Status updates are ignored; the tests wait only for a result.
         */
        @Override
        public void onPairingStatus(int status) {
        }

        @Override
        public void onPairedDevice(IoTPairedZigbeeDevice pairedZigbeeDevice) {
            paired.complete(pairedZigbeeDevice);
        }

        @Override
        public void onNotDevicePaired() {
            // Fails both futures, so a test waiting on either one ends at once with the cause
            // instead of running into the timeout.
            paired.completeExceptionally(new IllegalStateException("no device paired"));
            unknown.completeExceptionally(new IllegalStateException("no device paired"));
        }

        @Override
        public void onPairedUnknownDevice(String ieeeAddrHex, String name, String manufacturer) {
            unknown.complete(new String[]{ieeeAddrHex, name, manufacturer});
        }
    }
}
