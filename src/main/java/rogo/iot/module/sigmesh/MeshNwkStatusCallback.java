package rogo.iot.module.sigmesh;

public interface MeshNwkStatusCallback {
    /** Result of MeshNwkApiHandler.loadNetwork. */
    void onNetworkReady(boolean isReady);

    /**
     * Proxy connection state: 4, 5, 20, 21 = disconnected or failed; 31 = connected to an
     * unprovisioned node and ready to identify; 30 = connected to the provisioned node after
     * reconnect.
     */
    void onMeshConnectionStateChange(int state);
}
