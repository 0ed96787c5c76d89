/*
 * Configuration step tagged CfgAppKeyToModel that adds no fields to the base.
 */
package rogo.iot.share.directcore.mesh.config;

public class MeshCfgAppKeyToModel extends IMeshCfg {
    public MeshCfgAppKeyToModel(){
        super(MeshCfgType.CfgAppKeyToModel);
    }
}
