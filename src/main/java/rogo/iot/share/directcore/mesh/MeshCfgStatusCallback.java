/*
 * Listener for a configuration run: start and done events for each step with its index, the whole
 * list on completion, and a failure signal.
 */
package rogo.iot.share.directcore.mesh;

import java.util.ArrayList;

import rogo.iot.share.directcore.mesh.config.IMeshCfg;

public interface MeshCfgStatusCallback {
    void onMeshCfgStart(int indexCfg , IMeshCfg meshCfg);
    void onMeshCfgDone(int indexCfg , IMeshCfg meshCfg);
    void onCompleted(ArrayList<IMeshCfg> meshCfgs);
    void onFailure();
}
