/*
 * Generic base class for a POST request whose body is a caller-supplied string and whose URL the
 * subclass builds. onTokenForRequestApi reads the body at send time and posts it through the
 * inherited queue with the token, the app key and the secret. A reported failure goes to onError.
 * Subclasses also implement onItemResponse for a result of type T.
 */
package rogo.iot.module.rogocoreimpl.app.http;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;

public abstract class RogoHttpGenericResponsePost<T> extends IoTHttpRequestQueue
        implements ApiRequestCallback {
    private final String TAG = "RogoHttpGenericResponsePost";
    private String body;

    protected abstract String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId);

    protected abstract void onItemResponse(T rspData);

    public RogoHttpGenericResponsePost(String body) {
        this.body = body;
    }

    /**
     * Replaces the stored body and returns this object for chaining. The body that is sent is
     * whichever value is set when onTokenForRequestApi runs.
     */
    public RogoHttpGenericResponsePost addBody(String body) {
        this.body = body;
        return this;
    }

    @Override
    public void onApiRequestFailure(int status, String message) {
        onError(status, message);
    }

    @Override
    public void onTokenForRequestApi(String rogoApiKey, String apiAppKey, String apiKeySecret, String token,
                                     String mqttEndpoint, String partnerId, String appId) {
        try {
            String urlRequest = urlBuilder(rogoApiKey, mqttEndpoint, partnerId, appId);

            // The body is passed unchanged, including null if it was set to null.
            post(urlRequest, body, token, apiAppKey, apiKeySecret);
        } catch (Exception e) {
            // An exception here is logged only, and onError is not called.
            ILogR.E(TAG, "onTokenForRequestApi", e);
        }
    }
}
