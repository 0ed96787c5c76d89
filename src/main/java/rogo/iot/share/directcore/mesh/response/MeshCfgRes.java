/*
 * Holds a single success flag, given to the constructor and replaceable later through the setter,
 * and nothing else.
 */
package rogo.iot.share.directcore.mesh.response;

/**
 * Result of a mesh configuration step.
 */
public class MeshCfgRes {
    private boolean success;

    public MeshCfgRes(boolean isSuccess) {
        this.success = isSuccess;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
