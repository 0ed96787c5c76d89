package rogo.iot.module.sigmesh;

/**
 * The GATT proxy link the mesh network API talks through. Obtained from
 * SigMeshFactory.facMeshProxyConnectionHandler() and handed to facMeshNetworkApi.
 */
public interface MeshProxyConnectionHandler {
}
