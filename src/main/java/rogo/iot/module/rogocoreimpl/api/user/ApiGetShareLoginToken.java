/*
 * Requests a custom login token with an empty JSON POST body and passes the "token" field of the
 * reply to onLoginToken. A missing field or a non-JSON reply is reported through onError with code
 * -1 and the exception message.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

public abstract class ApiGetShareLoginToken extends RogoHttpPost {

    private final String TAG = "ApiGetShareLoginToken";
    public ApiGetShareLoginToken() {
        super("{}");
    }

    @Override
    protected String urlBuilder(String apiKey, String fromId, String mqttCentralizationProvider, String googleOauthClientId) {
        // A null API key is replaced by the literal "default", so the URL always carries a key
        // parameter.
        return String.format(CloudUrl.ROOTURL + "authen/token/custom?key=%s", (apiKey != null) ? apiKey : "default");
    }

    @Override
    protected void onResult(String responseString) {

        try{
            ILogR.D(TAG, "success");
            JSONObject jsonObject = new JSONObject(responseString);
            String token = jsonObject.getString("token");
            onLoginToken(token);
        }catch (Exception e){
            ILogR.E(TAG, "failure by", e);
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onLoginToken(String shareLoginToken);
}
