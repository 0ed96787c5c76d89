package rogo.iot.module.rogocoreimpl.api.openapi;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.OAuthToken;

public abstract class ApiAuthLoginEmailPhone extends IoTHttpRequestQueue {
    private final String URL_LOGIN_EMAIL_PHONE = CloudUrl.OPEN_API_ROOT_URL + "authen/login";

    /**
     * Sending is started from the constructor. The body holds password plus whichever of
     * username, email and phone are non-null.
     */
    public ApiAuthLoginEmailPhone(String appKey, String appSecretKey, String userName, String email, String phone, String pwd) {
        JSONObject body = new JSONObject();
        // A null value leaves its key out.
        body.put("username", userName);
        body.put("email", email);
        body.put("phone", phone);
        body.put("password", pwd);
        Request.Builder builder = createBuilder(URL_LOGIN_EMAIL_PHONE, appKey, appSecretKey)
                .post(RequestBody.create(body.toString(), JSON));
        call(builder);
    }

    @Override
    protected void onResult(String result) {
        try {
            onTokenExchangeSuccess(new JsonUtils().fromJson(result, OAuthToken.class));
        } catch (Exception ex) {
            // Parse failures are reported through onError with code -1.
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onTokenExchangeSuccess(OAuthToken token);
}
