/*
 * Callback that reports only whether an operation succeeded or not.
 */
package rogo.iot.module.platform.callback;

public interface SuccessStatus {
    void onStatus(boolean success);
}
