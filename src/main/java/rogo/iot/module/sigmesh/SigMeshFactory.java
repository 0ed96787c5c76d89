package rogo.iot.module.sigmesh;

/**
 * Creates the Bluetooth mesh stack. This machine has no mesh radio, so both factories give null
 * until a stand-in stack is joined here.
 */
public final class SigMeshFactory {
    private SigMeshFactory() {
    }

    public static MeshProxyConnectionHandler facMeshProxyConnectionHandler() {
        return null;
    }

    public static MeshNwkApiHandler facMeshNetworkApi(MeshNwkStatusCallback meshNwkStatusCallback,
                                                      MeshProxyConnectionHandler meshProxyConnectionHandler,
                                                      boolean option) {
        return null;
    }
}
