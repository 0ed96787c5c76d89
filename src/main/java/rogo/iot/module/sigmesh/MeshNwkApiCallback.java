/*
 * These are the configuration and generic model status messages that a MeshNwkApiHandler reports
 * for nodes addressed by nwkAddr. Calls on the handler such as getComposition and resetNode are
 * answered here by onCompositionStatus and onReseted.
 */
package rogo.iot.module.sigmesh;

import java.util.List;

/**
 * Status messages of the configuration and generic models.
 */
public interface MeshNwkApiCallback {
    /**
     * This answers MeshNwkApiHandler.getComposition. The four flags tell which mesh features the
     * node supports: friend, low power, proxy and relay.
     */
    void onCompositionStatus(int nwkAddr, int companyId, int productId, int version,
                             boolean supportFriend, boolean supportLowPower, boolean supportProxy, boolean supportRelay);

    void onIvSeqUpdate(int iv, int seq);

    void onOnOffStatus(int element, boolean onOff);

    void onNwkTransmitCfgStatus(int nwkAddr, int transmitCount, int intervalSteps);

    void onDefaultTtlCfgStatus(int nwkAddr, int ttl);

    void onAppKeyToNodeCfgStatus(int nwkAddr, int netKeyIndex, int appKeyIndex, boolean success);

    void onAppKeyToModelCfgStatus(int nwkAddr, int element, int modelId, int appKeyIndex, boolean success);

    void onSubcribeCfgStatus(int nwkAddr, int element, int modelId, int subcriptionAddress, boolean success, int statusCode);

    void onSubcribeListStatus(int nwkAddr, int element, int modelId, List<Integer> subcriptionAddresses);

    void onReseted(int nwkAddr);
}
