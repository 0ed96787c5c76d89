/*
 * Callback that reports, as one flag, whether a task was completed.
 */
package rogo.iot.module.platform.callback;

public interface CompleteTaskCallback {
    void onCompleteStatus(boolean isCompleted);
}
