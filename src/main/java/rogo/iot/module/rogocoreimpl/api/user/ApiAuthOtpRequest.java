/*
 * Sends an email address to the open-API reset endpoint as soon as the object is constructed, with
 * the app key and secret passed to createBuilder. The reply is only checked to be a JSON object
 * before onSuccess fires.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;

public abstract class ApiAuthOtpRequest extends IoTHttpRequestQueue {

    private final String TAG = "ApiForgotPassword";
    private final String URL_SEND_OTP_REQUEST = CloudUrl.OPEN_API_ROOT_URL + "authen/sendemail_reset";

    private final String jsonBody = "{\"email\":\"%s\"}";

    public ApiAuthOtpRequest(String appKey, String appSecretKey, String email) {
        Request.Builder builder = createBuilder(URL_SEND_OTP_REQUEST, appKey, appSecretKey);
        // JSONObject.quote escapes the text and wraps it in double quotes, and the substring
        // strips those outer quotes because jsonBody already has them; for example a"b becomes
        // "a\"b" and then a\"b.
        String quoted = JSONObject.quote(email);
        String content = String.format(jsonBody, quoted.substring(1, quoted.length() - 1));
        builder.post(RequestBody.create(content, JSON));
        call(builder);
    }

    protected abstract void onSuccess();

    @Override
    protected void onResult(String responseString) {
        ILogR.D(TAG, "onResult", responseString);
        // onSuccess runs only when the body parses as a JSON object; a parse error ends the call
        // with no callback.
        try{
            new JSONObject(responseString);
            onSuccess();
        }catch(Exception e){
        }
    }

}
