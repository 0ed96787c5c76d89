package rogo.iot.module.cloudapi.auth.callback;

/**
 * Result of a sign-in, sign-up, password or sign-out request.
 */
public interface AuthRequestCallback {
    void onSuccess();

    void onFailure(int errorCode, String message);
}
