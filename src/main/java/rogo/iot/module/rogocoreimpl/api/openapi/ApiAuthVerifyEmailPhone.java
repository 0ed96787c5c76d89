/*
 * Sends a verification code, and optionally a new password, to the open API verify endpoint. The
 * constructor picks one of two JSON templates, escapes each value into it and sends the POST at
 * once. onResult parses the reply as an OAuth token for the subclass callback and turns any
 * failure into onError(-1, message).
 */
package rogo.iot.module.rogocoreimpl.api.openapi;

import okhttp3.Request;
import okhttp3.RequestBody;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.OAuthToken;

public abstract class ApiAuthVerifyEmailPhone extends IoTHttpRequestQueue {
    private final String jsonBody = "{\"code\":\"%s\", \"newpassword\":\"%s\"}";
    private final String jsonBodyWithoutPwd = "{\"code\":\"%s\"}";
    private final String URL_VERIFY_EMAIL_PHONE = CloudUrl.OPEN_API_ROOT_URL + "authen/verify";

    public ApiAuthVerifyEmailPhone(String appKey, String appSecretKey, String code, String newPwd) {
        Request.Builder builder;
        // A null newPwd selects the code-only body, so the newpassword field is omitted rather
        // than sent empty.
        if (newPwd != null) {
            builder = createBuilder(URL_VERIFY_EMAIL_PHONE, appKey, appSecretKey)
                    .post(RequestBody.create(String.format(jsonBody, jsonEscape(code), jsonEscape(newPwd)), JSON));
        } else {
            builder = createBuilder(URL_VERIFY_EMAIL_PHONE, appKey, appSecretKey)
                    .post(RequestBody.create(String.format(jsonBodyWithoutPwd, jsonEscape(code)), JSON));
        }
        call(builder);
    }

    // Escapes backslashes and quotes so values cannot break out of the JSON string literal
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    protected void onResult(String result) {
        try {
            // Any exception here, including one from the subclass callback, becomes onError with
            // code -1.
            onTokenExchangeSuccess(new JsonUtils().fromJson(result, OAuthToken.class));
        } catch (Exception ex) {
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onTokenExchangeSuccess(OAuthToken token);
}
