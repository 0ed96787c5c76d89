/*
 * Failure side of the HTTP callbacks: it receives an error code and an error message.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.callback;

public interface IBaseHttpCallback {
    void onFailure(int errorCode, String errorMsg);
}
