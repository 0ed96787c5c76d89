/*
 * Retrieves the user's extra info with a GET request keyed by the API key and maps the JSON reply
 * onto a UserExtra, delivered through onUserExtra.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.UserExtra;

public abstract class ApiGetUserExtra extends RogoHttpGet {

    private final String TAG = "ApiGetUserExtra";
    public ApiGetUserExtra() {
        super();
    }

    @Override
    protected String urlBuilder(String apiKey, String fromId, String mqttCentralizationProvider, String googleOauthClientId) {
        return String.format(CloudUrl.ROOTURL + "user/extrainfo?key=%s", apiKey);
    }

    @Override
    protected void onResult(String responseString) {
        ILogR.D(TAG, "onResult", responseString);
        // The reply is decoded straight into UserExtra with no success check, so subclasses get
        // whatever JsonUtils produces for the body.
        onUserExtra(new JsonUtils().fromJson(responseString, UserExtra.class));
    }

    protected abstract void onUserExtra(UserExtra extra);

}
