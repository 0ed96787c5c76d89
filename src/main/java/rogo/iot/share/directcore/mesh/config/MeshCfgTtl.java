/*
 * Step tagged CfgNwkTTl carrying one ttl value, which stays 0 until addTtl or setTtl sets it.
 */
package rogo.iot.share.directcore.mesh.config;

public class MeshCfgTtl extends IMeshCfg {
    private int ttl;

    public MeshCfgTtl(){
        super(MeshCfgType.CfgNwkTTl);
    }

    public MeshCfgTtl addTtl(int ttl){
        this.ttl = ttl;
        return this;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
