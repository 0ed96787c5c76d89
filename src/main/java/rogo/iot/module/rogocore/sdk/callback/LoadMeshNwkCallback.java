/*
 * Reports whether loading the mesh network succeeded, or its failure code.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface LoadMeshNwkCallback {
    void onLoadMeshNwkSuccess();

    void onLoadMeshNwkFailure(int code, String msg);
}
