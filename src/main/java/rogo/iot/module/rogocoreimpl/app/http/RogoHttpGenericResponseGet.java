/*
 * Generic base class for a GET request whose URL the subclass builds from the API key, endpoint,
 * partner id and app id. When credentials arrive, onTokenForRequestApi sends the GET through the
 * inherited queue with the token, the app key and the secret. A reported failure goes to onError.
 * The stored uuid is not sent by this class; it is only exposed through getUuid for subclasses.
 */
package rogo.iot.module.rogocoreimpl.app.http;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;

public abstract class RogoHttpGenericResponseGet<T> extends IoTHttpRequestQueue
        implements ApiRequestCallback {
    private final String TAG = "RogoHttpGenericResponseGet";

    private String uuid;

    protected abstract String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId);

    protected abstract void onItemResponse(T rspData);

    /**
     * With this constructor getUuid returns null, so any URL built from it must not depend on the
     * uuid.
     */
    public RogoHttpGenericResponseGet() {
    }

    public RogoHttpGenericResponseGet(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void onApiRequestFailure(int status, String message) {
        onError(status, message);
    }

    @Override
    public void onTokenForRequestApi(String rogoApiKey, String apiAppKey, String apiKeySecret, String token,
                                     String mqttEndpoint, String partnerId, String appId) {
        try {
            // The URL is built at send time, so it reflects the arguments of this call and not
            // earlier ones.
            String urlRequest = urlBuilder(rogoApiKey, mqttEndpoint, partnerId, appId);
            get(urlRequest, token, apiAppKey, apiKeySecret);
        } catch (Exception e) {
            // If building the URL or sending fails with an exception, it is only logged, and
            // onError is not called.
            ILogR.E(TAG, "onTokenForRequestApi", e);
        }
    }

}
