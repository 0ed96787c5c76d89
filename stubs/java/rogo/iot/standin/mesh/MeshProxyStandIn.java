package rogo.iot.standin.mesh;

import rogo.iot.module.sigmesh.MeshProxyConnectionHandler;
import rogo.iot.standin.ble.BleRadioStandIn;
import rogo.iot.standin.ble.SimBleDevice;

/**
 * Stand-in for the mesh stack's GATT link to a node (SigMeshFactory.facMeshProxyConnectionHandler):
 * it connects by MAC to a {@link SimMeshNode} in range of the BLE radio stand-in and carries
 * {@link MeshStackStandIn}'s messages to it while the node stays in range. The messages are handed
 * to the node as calls, not as GATT writes.
 */
public final class MeshProxyStandIn implements MeshProxyConnectionHandler {
    /** The MAC last connected to, kept after a disconnect. */
    private volatile String mac;
    private volatile SimMeshNode node;

    /** The mesh node in range with that MAC, now connected, or null. */
    SimMeshNode connect(String mac) {
        this.mac = mac;
        SimBleDevice device = BleRadioStandIn.inRange(mac);
        node = device instanceof SimMeshNode ? (SimMeshNode) device : null;
        return node;
    }

    /** The connected node while it is in range, or null. */
    SimMeshNode node() {
        SimMeshNode connected = node;
        return connected != null && BleRadioStandIn.inRange(connected.mac) == connected ? connected : null;
    }

    String mac() {
        return mac;
    }

    void disconnect() {
        node = null;
    }
}
