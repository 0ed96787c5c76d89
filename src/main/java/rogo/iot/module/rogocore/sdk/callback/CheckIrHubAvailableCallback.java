package rogo.iot.module.rogocore.sdk.callback;

/**
 * Called once for each IR hub that answers, with the two data values of its answer.
 */
public interface CheckIrHubAvailableCallback {
    void onIrDeviceInfo(String devId, int data1, int data2);
}
