/*
 * Tag values that configuration subclasses pass to their base constructor to mark their kind.
 */
package rogo.iot.share.directcore.mesh.config;

public enum MeshCfgType {
    CfgAppKeyToNode ,
    CfgAppKeyToModel,
    CfgCfmSercure,
    CfgSetHubAddr,
    CfgNwkTransmittion,
    CfgNwkTTl,
    CfgSubcribeStatus,
    CfgSubcribe,
    CfgUnsubcribe,
    CfgGetSubcribe
}
