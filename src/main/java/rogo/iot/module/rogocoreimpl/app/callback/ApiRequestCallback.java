/*
 * Two outcomes of a request for API credentials: success delivers the keys, the token, the
 * endpoint and the partner and app ids, and failure delivers a status and a message.
 */
package rogo.iot.module.rogocoreimpl.app.callback;

public interface ApiRequestCallback {
    void onTokenForRequestApi(String rogoApiKey, String apiAppKey, String apiKeySecret, String token,
                              String mqttEndpoint, String partnerId, String appId);

    void onApiRequestFailure(int status, String message);
}
