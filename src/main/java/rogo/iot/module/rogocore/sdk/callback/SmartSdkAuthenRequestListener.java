package rogo.iot.module.rogocore.sdk.callback;

/**
 * Hears a request, coming through the service, to sign a client in.
 */
public interface SmartSdkAuthenRequestListener {
    void onAuthenRequest(String clientId, String mobile);
}
