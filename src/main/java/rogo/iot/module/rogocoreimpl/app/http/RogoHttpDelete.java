/*
 * Base class for a request that sends one uuid as a JSON body once credentials arrive through
 * ApiRequestCallback. A subclass supplies only the URL. onTokenForRequestApi builds the URL, wraps
 * the uuid, and posts it through the inherited queue with the token, the app key and the secret. A
 * reported failure is passed to onError.
 */
package rogo.iot.module.rogocoreimpl.app.http;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;

public abstract class RogoHttpDelete extends IoTHttpRequestQueue
        implements ApiRequestCallback {
    private final String TAG = "RogoHttpDelete";
    private String uuid;

    public RogoHttpDelete(String uuid) {
        this.uuid = uuid;
    }

    protected abstract String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId);

    @Override
    public void onApiRequestFailure(int status, String message) {
        // Status and message go to the inherited onError unchanged.
        onError(status, message);
    }

    @Override
    public void onTokenForRequestApi(String rogoApiKey, String apiAppKey, String apiKeySecret, String token,
                                     String mqttEndpoint, String partnerId, String appId) {
        try {
            String urlRequest = urlBuilder(rogoApiKey, mqttEndpoint, partnerId, appId);
            // The uuid is inserted as is: "abc" gives {"uuid":"abc"}, and a null uuid gives
            // {"uuid":"null"}.
            String jsonReq = String.format("{\"uuid\":\"%s\"}", uuid);
            post(urlRequest, jsonReq, token, apiAppKey, apiKeySecret);
        } catch (Exception e) {
            // An exception from urlBuilder or post is only logged here, so onError is not called
            // for it.
            ILogR.E(TAG, "onTokenForRequestApi", e);
        }
    }
}
