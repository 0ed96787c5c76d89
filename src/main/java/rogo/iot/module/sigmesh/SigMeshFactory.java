package rogo.iot.module.sigmesh;

import rogo.iot.standin.mesh.MeshProxyStandIn;
import rogo.iot.standin.mesh.MeshStackStandIn;

/**
 * Creates the Bluetooth mesh stack. This machine has no mesh radio: the stack is the stand-in
 * MeshStackStandIn, reaching the simulated nodes in range of the BLE radio stand-in.
 */
public final class SigMeshFactory {
    private SigMeshFactory() {
    }

    public static MeshProxyConnectionHandler facMeshProxyConnectionHandler() {
        return new MeshProxyStandIn();
    }

    public static MeshNwkApiHandler facMeshNetworkApi(MeshNwkStatusCallback meshNwkStatusCallback,
                                                      MeshProxyConnectionHandler meshProxyConnectionHandler,
                                                      boolean option) {
        return new MeshStackStandIn(meshNwkStatusCallback, (MeshProxyStandIn) meshProxyConnectionHandler);
    }
}
