/*
 * Step tagged CfgSubcribe carrying one address, which stays 0 until addSubcribeAddress or
 * setAddress sets it.
 */
package rogo.iot.share.directcore.mesh.config;

public class MeshCfgSubcribe extends IMeshCfg {
    private int address;
    public MeshCfgSubcribe(){
        super(MeshCfgType.CfgSubcribe);
    }

    /**
     * Put this before base add calls in a chain, since those return IMeshCfg.
     */
    public MeshCfgSubcribe addSubcribeAddress(int address){
        this.address = address ;
        return this;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }
}
