package rogo.iot.module.sigmesh;

import java.util.UUID;

import rogo.iot.module.platform.entity.IoTBleDevice;

/**
 * A Bluetooth mesh network stack: loads a network, provisions nodes through a proxy and sends
 * configuration and vendor messages. Results come back through the callbacks set here and the
 * MeshNwkStatusCallback given to SigMeshFactory.facMeshNetworkApi.
 */
public interface MeshNwkApiHandler {
    void setMeshNwkApiCallback(MeshNwkApiCallback meshNwkApiCallback);

    void setMeshNwkVendorCallback(MeshNwkVendorCallback meshNwkVendorCallback);

    void setMeshProvisionCallback(MeshProvisionCallback meshProvisionCallback);

    /** Loads the keys; reports MeshNwkStatusCallback.onNetworkReady. */
    void loadNetwork(MeshKeyInfo meshKeyInfo);

    /** Connects to an unprovisioned node; state 31 when ready. */
    void connect(IoTBleDevice bleDevice, int retryCount);

    /** Reconnects to the node just provisioned; state 30 when ready. */
    void reconnect(int retryCount);

    void disconnect();

    void close();

    /** MAC address of the current proxy node. */
    String getMacProxy();

    /** Invites the node; reports onProvisioningStateCapabilities. */
    UUID identifyNode(byte[] advertisementData);

    /** Provisions the identified node at the unicast address; reports completion or failure. */
    void provision(int unicastAddr, int attentionTimer);

    /** Requests composition data; reports onCompositionStatus. */
    void getComposition(int nwkAddr);

    /** Elements of the node from the last composition data. */
    MeshProvisionElement[] getProvisionElements();

    int getSeqNumber();

    void getNodeTtl(int nwkAddr);

    void setNodeTtl(int nwkAddr, int ttl);

    void setNodeTransmit(int nwkAddr, int transmitCount, int intervalSteps);

    void bindAppKeyToNode(int nwkAddr, int appKeyIndex);

    void bindAppKeyToModel(int nwkAddr, int element, int modelId, int appKeyIndex);

    void setSubcribe(int nwkAddr, int element, int modelId, int subcriptionAddress, long delay);

    void setUnsubcribe(int nwkAddr, int element, int modelId, int subcriptionAddress, long delay);

    void sendVendorMessage(int nwkAddr, int appKeyIndex, boolean acknowledged, int modelId, int companyId,
                           int opcode, byte[] payload, long delay);

    /** Device key to use for later configuration messages to the node. */
    void updateNodeKey(int nwkAddr, byte[] devKey);

    /** Resets the node; reports onReseted. */
    void resetNode(int nwkAddr);
}
