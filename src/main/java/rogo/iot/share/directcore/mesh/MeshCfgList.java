/*
 * Holds a copied, ordered list of mesh configuration steps plus a cursor, a device key, a success
 * flag and a status callback. The cursor starts at 0, so getCurrentConfig first returns the first
 * step. getNextConfig moves the cursor forward before reading, so callers handle the current step
 * and then advance. Both return null once the cursor passes the end. The callback is only stored
 * here and is never invoked.
 */
package rogo.iot.share.directcore.mesh;

import java.util.ArrayList;
import java.util.LinkedList;

import rogo.iot.share.directcore.mesh.config.IMeshCfg;

public class MeshCfgList {

    private int indexCfg ;
    private boolean isSuccess = true ;
    private byte[] devKey;
    private ArrayList<IMeshCfg> configs = new ArrayList<>();
    private MeshCfgStatusCallback meshCfgStatusCallback;

    public MeshCfgList(LinkedList<IMeshCfg> configs , MeshCfgStatusCallback meshCfgStatusCallback){
        this.configs.addAll(configs);
        this.indexCfg = 0 ;
        this.meshCfgStatusCallback = meshCfgStatusCallback;
    }

    public byte[] getDevKey() {
        return devKey;
    }

    public void setDevKey(byte[] devKey) {
        this.devKey = devKey;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    /**
     * The index is incremented even when it runs off the end. With three steps and index 2, it
     * becomes 3 and returns null, and later getCurrentConfig calls also return null.
     */
    public IMeshCfg getNextConfig(){
        indexCfg++;
        if (indexCfg < configs.size()){
            IMeshCfg meshNodeCfg = configs.get(indexCfg);

            return meshNodeCfg;
        }

        return null ;
    }

    /**
     * No lower bound is checked, so a negative value given to setIndexCfg makes ArrayList.get
     * throw IndexOutOfBoundsException.
     */
    public IMeshCfg getCurrentConfig(){
        if (indexCfg < configs.size()){
            IMeshCfg meshNodeCfg = configs.get(indexCfg);

            return meshNodeCfg;
        }

        return null ;
    }

    public int getIndexCfg() {
        return indexCfg;
    }

    public void setIndexCfg(int indexCfg) {
        this.indexCfg = indexCfg;
    }

    /**
     * Returns the live list, so edits through it change the steps the cursor walks.
     */
    public ArrayList<IMeshCfg> getConfigs() {
        return configs;
    }

    public void setConfigs(ArrayList<IMeshCfg> configs) {
        this.configs = configs;
    }

    public MeshCfgStatusCallback getMeshCfgStatusCallback() {
        return meshCfgStatusCallback;
    }

    public void setMeshCfgStatusCallback(MeshCfgStatusCallback meshCfgStatusCallback) {
        this.meshCfgStatusCallback = meshCfgStatusCallback;
    }
}
