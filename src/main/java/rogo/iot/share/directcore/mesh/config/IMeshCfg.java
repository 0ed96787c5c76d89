/*
 * Base for one mesh configuration step. It holds a target network address, element, model id, app
 * key index, delay, retry count and a type tag that marks which subclass it is. The add methods
 * set a field and return this for chained building, while the set methods do the same without
 * chaining. Subclasses pass their fixed tag to the one-argument constructor, and every other field
 * stays 0 until set.
 */
package rogo.iot.share.directcore.mesh.config;

public abstract class IMeshCfg {
    private int nwkAddr;
    private int element;
    private int modelId ;
    private int appKeyIndex;
    private long delay;
    private int retry;
    private MeshCfgType type;

    public IMeshCfg(){
    }

    public IMeshCfg(MeshCfgType type){
        this.type = type;
    }

    /**
     * This constructor leaves retry at 0; set it afterwards with addRetry or setRetryTime.
     */
    public IMeshCfg(int nwkAddr,int element, int modelId, int appKeyIndex , MeshCfgType type, long delayTime) {
        this.nwkAddr = nwkAddr;
        this.element = element;
        this.modelId = modelId;
        this.appKeyIndex = appKeyIndex;
        this.type = type;
        this.delay = delayTime;
    }

    /**
     * The add methods return IMeshCfg, so in a chain on a subclass its own add methods must come
     * first or need a cast.
     */
    public IMeshCfg addNwkAddr(int nwkAddr){
        this.nwkAddr = nwkAddr;
        return  this;
    }

    public IMeshCfg addElement(int element){
        this.element = element;
        return  this;
    }

    public IMeshCfg addModelId(int modelId){
        this.modelId = modelId;
        return  this;
    }

    public IMeshCfg addAppKeyIndex(int appKey){
        this.appKeyIndex = appKey;
        return  this;
    }

    public IMeshCfg addRetry(int retry){
        this.retry = retry;
        return this;
    }

    public IMeshCfg addDelay(long delay){
        this.delay = delay;
        return this;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }

    public void setNwkAddr(int nwkAddr) {
        this.nwkAddr = nwkAddr;
    }

    public int getElement() {
        return element;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        this.appKeyIndex = appKeyIndex;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }
    /**
     * There is no lower bound: starting from 0 it goes to -1, so the caller decides when retries
     * are used up.
     */
    public void decreaseRetry(){
        --retry;
    }
    /**
     * Has the same effect as addRetry.
     */
    public IMeshCfg setRetryTime(int retry){
        this.retry = retry;
        return  this;

    }
    public MeshCfgType getType() {
        return type;
    }

    public void setType(MeshCfgType type) {
        this.type = type;
    }


}
