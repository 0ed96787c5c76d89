package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.callback.ConnectMeshDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceMeshCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.ble.BleRadioStandIn;
import rogo.iot.standin.hub.HubStandIn;
import rogo.iot.standin.mesh.SimMeshNode;

/**
 * BLE mesh device setup against the hub stand-in, the BLE radio stand-in and the mesh
 * stack stand-in: a two-gang mesh switch, unprovisioned, in range of the phone.
 */
class MeshSetupJobTest {
    private static final String USER = "mesh@example.com";
    private static final String PASSWORD = "secret-1";

    private static HubStandIn hub;
    private static SimMeshNode node;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        hub = SdkSession.startHub(USER, PASSWORD);
        // Two gangs give the node two elements, which is what the element id check after sync
        // expects.
        node = SimMeshNode.wallSwitch("C4:7F:0E:16:00:01", 2);
        BleRadioStandIn.advertise(node);
    }

    /** Gateway check, discovery, connect and identify, setup into the mesh, sync to the cloud. */
    @Test
    void meshNodeIsSetUpAndSyncedToTheCloud() throws Exception {
        ConfigMeshDeviceHandler mesh = SmartSdk.configMeshDeviceHandler();
        CompletableFuture<Collection<IoTDevice>> gateways = new CompletableFuture<>();
        // The callback gets the gateways that answered, and only the hub's gateway is expected.
        mesh.checkMeshGatewayAvailable(1, gateways::complete);
        assertEquals(List.of(hub.gateway().uuid), gateways.get(SdkSession.TIMEOUT, TimeUnit.SECONDS).stream().map(IoTDevice::getUuid).toList());

        IoTBleScanned scanned = discover(node);
        // Stops the scan that discover started before connecting to the node.
        mesh.stopDiscovery();
        assertEquals(HubStandIn.MESH_SWITCH_MODEL, scanned.getIoTProductModel().getModelId());

        CompletableFuture<Void> identified = new CompletableFuture<>();
        // The future completes when the device is identified and ready, and fails with "code
        // message" on a connection failure.
        mesh.connectAndIdentifyDevice(hub.gateway().uuid, scanned, connectCallback(identified));
        identified.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);

        // A thread-safe list, because the setup callbacks write to it while the test thread reads
        // it afterwards.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> configured = new CompletableFuture<>();
        mesh.setupDeviceIntoMeshNetwork(new SetupDeviceMeshCallback() {
            public void onSetupMeshProgressStatus(String mac, int percent, String status) {
                progress.add(percent);
            }
            public void onSetupMeshConfigurationCompleted() {
                configured.complete(null);
            }
            public void onSetupFailure(int errorCode, String msg) {
                configured.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
            }
        });
        configured.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        // An exact list checks order and that no step is skipped or repeated; completion arrives
        // through onSetupMeshConfigurationCompleted, not as a 100 percent value.
        assertEquals(List.of(20, 30, 50, 60, 70, 80, 90), progress);
        // the switch (device type 3) took app keys 0 and 3 on each gang, the all-nodes group, and confirmed security
        assertEquals(Set.of(0, 3), node.bindings(1, SimMeshNode.ONOFF_SERVER));
        assertEquals(Set.of(0xC000), node.subscriptions(1, SimMeshNode.ONOFF_SERVER));
        assertTrue(node.secured());

        // The returned device is looked up again in deviceHandler to show that it was stored
        // locally as well as synced.
        IoTDevice device = SdkSession.result(cb -> mesh.syncDeviceInfoToCloud("Hall switch", null, 0, cb));
        IoTDevice stored = SmartSdk.deviceHandler().get(device.getUuid());
        assertNotNull(stored);
        assertEquals("Hall switch", stored.getLabel());
        assertEquals(hub.gateway().uuid, stored.getRootUuid());
        // The stored MAC field holds the node's device UUID string, not its BLE address.
        assertEquals(node.deviceUuid.toString(), stored.getMac());
        // There is one consecutive unicast address per gang: an address A gives {A, A+1}.
        assertArrayEquals(new int[]{node.address(), node.address() + 1}, stored.getElementIds());
        // the gateway took the announce of the new node
        assertArrayEquals(stored.getElementIds(), hub.device(stored.getEid()).elements);
    }

    /** Connecting through a gateway that did not answer the last check is refused before the node is touched. */
    @Test
    void gatewayThatDidNotAnswerIsRefused() throws Exception {
        ConfigMeshDeviceHandler mesh = SmartSdk.configMeshDeviceHandler();
        // A second, unprovisioned one-gang switch with its own MAC, so discovery can tell it apart
        // from the first test's node.
        SimMeshNode other = SimMeshNode.wallSwitch("C4:7F:0E:16:00:02", 1);
        BleRadioStandIn.advertise(other);
        IoTBleScanned scanned = discover(other);
        mesh.stopDiscovery();
        // With the gateway check cancelled, the connect that follows is expected to fail with the
        // prepare error.
        mesh.cancelCheckMeshGatewayAvailable();
        CompletableFuture<Void> identified = new CompletableFuture<>();
        mesh.connectAndIdentifyDevice(hub.gateway().uuid, scanned, connectCallback(identified));
        // handle maps the outcome to its exception, which is the IllegalStateException built in
        // onConnectionFailure.
        Throwable failure = identified.handle((v, e) -> e).get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
        assertEquals("-1 prepare mesh network failure", failure.getMessage());
        // The node is still unprovisioned, which shows that the refusal happened before any setup
        // step reached it.
        assertFalse(other.provisioned());
        // Removes the advertisement so that later discoveries do not report this node.
        BleRadioStandIn.remove(other);
    }

    /** What the app's mesh discovery reports for the node. */
    private static IoTBleScanned discover(SimMeshNode target) throws Exception {
        CompletableFuture<IoTBleScanned> found = new CompletableFuture<>();
        SmartSdk.configMeshDeviceHandler().discoveryMeshDevice(scanned -> {
            // Other advertised nodes are ignored; only a MAC match completes the future.
            if (scanned.getMac().equals(target.mac))
                found.complete(scanned);
        });
        return found.get(SdkSession.TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * onConnecting and onConnected are ignored; only identification completes the future normally.
     */
    private static ConnectMeshDeviceCallback connectCallback(CompletableFuture<Void> identified) {
        return new ConnectMeshDeviceCallback() {
            public void onConnectionFailure(int errorCode, String msg) {
                identified.completeExceptionally(new IllegalStateException(errorCode + " " + msg));
            }
            public void onConnecting() { }
            public void onConnected() { }
            public void onDeviceIdentifiedAndReadyForSetup() {
                identified.complete(null);
            }
        };
    }
}
