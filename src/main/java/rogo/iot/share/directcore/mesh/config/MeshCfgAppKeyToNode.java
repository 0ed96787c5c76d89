/*
 * Configuration step tagged CfgAppKeyToNode that adds no fields to the base.
 */
package rogo.iot.share.directcore.mesh.config;

public class MeshCfgAppKeyToNode extends IMeshCfg {
    public MeshCfgAppKeyToNode(){
        super(MeshCfgType.CfgAppKeyToNode);
    }
}
