/*
 * Reports each stage of a mesh device connection, ending in readiness or a failure code.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface ConnectMeshDeviceCallback {
    void onConnecting();

    void onConnected();

    void onDeviceIdentifiedAndReadyForSetup();

    void onConnectionFailure(int errorCode, String msg);
}
