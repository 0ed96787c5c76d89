/*
 * Stores the app key and secret and handles two JSON replies in order: the first is kept as
 * jsonToken and must contain an idToken, and the second is passed along with it to onLoginSuccess.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class ApiLoginByShareLoginToken2 extends IoTHttpRequestQueue {

    private final String URL_SIGN_IN = " https://api-staging.iot-vendor.example/api/v1/appsdk/get/appinfo";
    private final String URL_USER_INFOR = "https://identitytoolkit.googleapis.com/v1/accounts:lookup?key=%s";

    /**
     * Cleared by the first reply, so each later reply is treated as the user record.
     */
    boolean waitToRequestUserInfo = true;
    String appKey;
    String appSecretKey;
    JSONObject jsonToken;

    public ApiLoginByShareLoginToken2(String appKey, String appSecretKey, String shareLoginToken) {
        this.appKey = appKey;
        this.appSecretKey = appSecretKey;
    }

    @Override
    protected void onResult(String responseString) {
        try{
            if(waitToRequestUserInfo){
                waitToRequestUserInfo = false;
                jsonToken = new JSONObject(responseString);
                // getString throws when idToken is missing, which sends the reply to onError with
                // code -1; by then the flag is already cleared and jsonToken already set.
                jsonToken.getString("idToken");
            }
            else{
                JSONObject jsonUser = new JSONObject(responseString);
                onLoginSuccess(jsonToken, jsonUser);
            }
        }catch (Exception e){
            onError(-1, e.getMessage());
        }
    }

    protected abstract void onLoginSuccess(JSONObject jsonToken, JSONObject jsonUser);

}
