package rogo.iot.module.rogocore.sdk.callback;

/**
 * Outcome of a request that returns no data.
 */
public interface SuccessStatusCallback {
    void onSuccess();

    void onFailure(int errorCode, String message);
}
