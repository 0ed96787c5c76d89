/*
 * Base class for a GET request whose URL the subclass builds. When credentials arrive,
 * onTokenForRequestApi sends the GET through the inherited queue with the token, the app key and
 * the secret, and a reported failure goes to onError. The uuid is only stored and exposed through
 * getUuid for subclasses; it is never sent by this class.
 */
package rogo.iot.module.rogocoreimpl.app.http;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;

public abstract class RogoHttpGet extends IoTHttpRequestQueue
        implements ApiRequestCallback {
    private final String TAG = "RogoHttpGet";

    private String uuid;

    protected abstract String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId);

    /**
     * This constructor leaves uuid null, so getUuid returns null.
     */
    public RogoHttpGet() {
    }

    public RogoHttpGet(String uuid) {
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
            // A subclass that needs the uuid in the URL reads it through getUuid inside
            // urlBuilder.
            String urlRequest = urlBuilder(rogoApiKey, mqttEndpoint, partnerId, appId);
            get(urlRequest, token, apiAppKey, apiKeySecret);
        } catch (Exception e) {
            // An exception from building or sending is logged only, and onError is not called.
            ILogR.E(TAG, "onTokenForRequestApi", e);
        }
    }
}
