/*
 * Step tagged CfgUnsubcribe with one address, which stays 0 until set. It matches MeshCfgSubcribe
 * field for field and differs only in its tag.
 */
package rogo.iot.share.directcore.mesh.config;

public class MeshCfgUnSubcribe extends IMeshCfg {
    private int address ;

    public MeshCfgUnSubcribe(){
        super(MeshCfgType.CfgUnsubcribe);
    }

    public MeshCfgUnSubcribe addSubcribeAddress(int address){
        this.address = address;
        return this;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }
}
