/*
 * Step tagged CfgNwkTransmittion that adds a transmit count and an interval step, both 0 until
 * set. Its own add methods return this type so they chain with each other, but any base add call
 * returns IMeshCfg.
 */
package rogo.iot.share.directcore.mesh.config;

public class MeshCfgNwkTransmittion extends IMeshCfg {
    private int transmitCount ;
    private int intervalStep;

    public MeshCfgNwkTransmittion(){
        super(MeshCfgType.CfgNwkTransmittion);
    }

    public MeshCfgNwkTransmittion addTransmitCount(int count){
        this.transmitCount = count;
        return this;
    }

    public MeshCfgNwkTransmittion addIntervalStep(int step){
        this.intervalStep = step;
        return this ;
    }

    public int getTransmitCount() {
        return transmitCount;
    }

    public void setTransmitCount(int transmitCount) {
        this.transmitCount = transmitCount;
    }

    public int getIntervalStep() {
        return intervalStep;
    }

    public void setIntervalStep(int intervalStep) {
        this.intervalStep = intervalStep;
    }
}
