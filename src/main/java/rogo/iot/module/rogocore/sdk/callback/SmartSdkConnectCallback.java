package rogo.iot.module.rogocore.sdk.callback;

/**
 * Answered once the SDK service is up, with whether a user is signed in.
 */
public interface SmartSdkConnectCallback {
    void onConnected(boolean isAuthenticated);
}
