package rogo.iot.module.rogocoreimpl.api.openapi;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;

public abstract class ApiAuthRegisterEmailPhone extends IoTHttpRequestQueue {
    private final String URL_REGISTER_EMAIL_PHONE = CloudUrl.OPEN_API_ROOT_URL + "authen/register";

    /**
     * Sending is started from the constructor, with the same body as ApiAuthLoginEmailPhone.
     */
    public ApiAuthRegisterEmailPhone(String appKey, String appSecretKey, String userName, String email, String phone, String pwd) {
        JSONObject body = new JSONObject();
        // A null value leaves its key out.
        body.put("username", userName);
        body.put("email", email);
        body.put("phone", phone);
        body.put("password", pwd);
        Request.Builder builder = createBuilder(URL_REGISTER_EMAIL_PHONE, appKey, appSecretKey)
                .post(RequestBody.create(body.toString(), JSON));
        call(builder);
    }

    /**
     * The answer is a JSON object; its "success" field is the status, true when absent. A body
     * that is not a JSON object goes to onError with code -1.
     */
    @Override
    protected void onResult(String result) {
        boolean status;
        try {
            status = new JSONObject(result).optBoolean("success", true);
        } catch (Exception ex) {
            onError(-1, ex.getMessage());
            return;
        }
        onRegisterSignUpRequestStatus(status);
    }

    protected abstract void onRegisterSignUpRequestStatus(boolean status);
}
