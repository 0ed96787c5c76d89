/*
 * Callback for requests that return no value; it adds onSuccess to the failure handling.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.callback;

public interface IBaseSuccess extends IBaseHttpCallback {
    void onSuccess();
}
