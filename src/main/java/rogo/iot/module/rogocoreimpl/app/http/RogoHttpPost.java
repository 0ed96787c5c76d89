/*
 * Base class for a POST request that sends a caller-supplied string body to a URL the subclass
 * builds. The body can be given in the constructor, addBody or setBody. onTokenForRequestApi reads
 * the body at send time and posts it with the token, the app key and the secret through the
 * inherited queue. A reported failure goes to onError.
 */
package rogo.iot.module.rogocoreimpl.app.http;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;

public abstract class RogoHttpPost extends IoTHttpRequestQueue
        implements ApiRequestCallback {
    private final String TAG = "RogoHttpPost";
    private String body;

    protected abstract String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId);

    /**
     * This constructor leaves the body null until addBody or setBody runs.
     */
    public RogoHttpPost() {
    }

    public RogoHttpPost(String body) {
        this.body = body;
    }

    /**
     * Same effect as setBody, but it returns this object so calls can be chained.
     */
    public RogoHttpPost addBody(String body) {
        this.body = body;
        return this;
    }

    public void setBody(String body) {
        this.body = body;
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

            // The body is read here, so the last value set before credentials arrive is the one
            // sent.
            post(urlRequest, body, token, apiAppKey, apiKeySecret);
        } catch (Exception e) {
            // An exception is logged only, and onError is not called.
            ILogR.E(TAG, "onTokenForRequestApi", e);
        }
    }
}
