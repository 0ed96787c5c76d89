/*
 * Generic base class for a request that posts a single uuid as {"uuid":"..."} to a URL the
 * subclass builds. Subclasses also implement onItemResponse to take a result of type T.
 * Credentials arrive through onTokenForRequestApi and are passed with the token to the inherited
 * post. A failure reported through onApiRequestFailure is forwarded to onError.
 */
package rogo.iot.module.rogocoreimpl.app.http;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;

public abstract class RogoHttpGenericResponseDelete<T> extends IoTHttpRequestQueue
        implements
        ApiRequestCallback {
    private final String TAG = "post(urlBuilder(rogoApiKey,mqttEndpoint,partnerId,appId), String.format(\"{\\\"uuid\\\":\\\"%s\\\"}\",uuid),token);";
    private String uuid;

    /**
     * This constructor leaves uuid null, so the request body becomes {"uuid":"null"}.
     */
    public RogoHttpGenericResponseDelete() {
    }

    public RogoHttpGenericResponseDelete(String uuid) {
        this.uuid = uuid;
    }

    protected abstract String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId);

    protected abstract void onItemResponse(T rspData);

    @Override
    public void onApiRequestFailure(int status, String message) {
        onError(status, message);
    }

    @Override
    public void onTokenForRequestApi(String rogoApiKey, String apiAppKey, String apiKeySecret, String token,
                                     String mqttEndpoint, String partnerId, String appId) {
        try {
            String urlRequest = urlBuilder(rogoApiKey, mqttEndpoint, partnerId, appId);
            // String.format substitutes the uuid unchanged: "abc" gives {"uuid":"abc"}.
            String jsonReq = String.format("{\"uuid\":\"%s\"}", uuid);
            post(urlRequest, jsonReq, token, apiAppKey, apiKeySecret);
        } catch (Exception e) {
            // A thrown exception stops the request and is only logged, and onError is not called.
            ILogR.E(TAG, "onTokenForRequestApi", e);
        }
    }
}
