/*
 * Callback reporting success with no result, or an error code and message.
 */
package rogo.iot.module.platform.callback;

public interface SuccessRequestCallback {
    void onSuccess();

    void onFailure(int errorCode, String message);
}
