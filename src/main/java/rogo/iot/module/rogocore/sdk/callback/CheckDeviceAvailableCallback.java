package rogo.iot.module.rogocore.sdk.callback;

/**
 * Called once for each gateway that answers.
 */
public interface CheckDeviceAvailableCallback {
    void onDeviceAvailable(String devId);
}
