/*
 * Posts a key name to the extra-info remove endpoint and decodes the reply as a UserExtra for
 * onItemResponse. The URL also gets the notify path built from the OAuth client id, apiAi and the
 * MQTT provider.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.UserExtra;

public abstract class ApiRemoveKeyExtraData extends RogoHttpGenericResponsePost<UserExtra> {

    public ApiRemoveKeyExtraData(String key) {
        // The key is inserted without JSON escaping, so it must contain no quotes or backslashes
        // for the body to stay valid.
        super(String.format("{\"key\":\"%s\"}", key));
    }

    @Override
    protected String urlBuilder(String apiKey, String apiAi, String mqttCentralizationProvider, String googleOauthClientId) {
        return String.format(CloudUrl.ROOTURL + "user/extrainfo/remove?key=%s", apiKey)
                + CloudUrl.getPathNotify(googleOauthClientId, apiAi, mqttCentralizationProvider);
    }

    @Override
    protected void onResult(String responseString) {
        onItemResponse(new JsonUtils().fromJson(responseString, UserExtra.class));
    }

}
