/*
 * Reports mesh setup progress per device MAC, then completion or a failure code.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SetupDeviceMeshCallback {
    void onSetupMeshProgressStatus(String mac, int progress, String status);

    void onSetupMeshConfigurationCompleted();

    void onSetupFailure(int errorCode, String msg);
}
