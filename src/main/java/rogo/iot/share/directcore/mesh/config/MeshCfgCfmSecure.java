/*
 * Vendor step tagged CfgCfmSercure, using only the company id, opcode and payload it inherits.
 */
package rogo.iot.share.directcore.mesh.config;

public class MeshCfgCfmSecure extends MeshCfgVendor {
    public MeshCfgCfmSecure(){
        super(MeshCfgType.CfgCfmSercure);
    }
}
