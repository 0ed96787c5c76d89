/*
 * Callback that gets a typed result on success, or an error code and message on failure.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.callback;

public interface RequestHttpCallback<T> extends IBaseHttpCallback {
    void onSuccess(T result);
}
