/*
 * Signs in with a share-login token through two chained POSTs to Google Identity Toolkit: the
 * constructor trades the custom token for an ID token, and onResult then uses that ID token to
 * look up the account. The flag tells the two replies apart, and jsonToken carries the first reply
 * into onLoginSuccess.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;

public abstract class ApiLoginByShareLoginToken extends IoTHttpRequestQueue {
    
    private final String URL_SIGN_IN = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithCustomToken?key=%s";
    private final String URL_USER_INFOR = "https://identitytoolkit.googleapis.com/v1/accounts:lookup?key=%s";

    /**
     * True until the sign-in reply arrives; it is cleared before the second post so the lookup
     * reply takes the else branch.
     */
    boolean waitToRequestUserInfo = true;
    String mAuthApiKey;
    JSONObject jsonToken;

    public ApiLoginByShareLoginToken(String authApiKey, String shareLoginToken) {
        mAuthApiKey = authApiKey;
        // Goi api lay token bang shareLoginToken
        String signIn_url = String.format(URL_SIGN_IN, authApiKey);
        String body = String.format("{\"token\":\"%s\",\"returnSecureToken\":true}", shareLoginToken);
        post(signIn_url, body, null);
    }

    @Override
    protected void onResult(String responseString) {
        try{
            if(waitToRequestUserInfo){
                waitToRequestUserInfo = false;
                // có token từ goole -> gọi api lấy tt user bằng token
                jsonToken = new JSONObject(responseString);
                String token = jsonToken.getString("idToken");
                String url = String.format(URL_USER_INFOR, mAuthApiKey);
                // This local String shadows the jsonToken field, which still holds the parsed
                // sign-in reply that onLoginSuccess receives later.
                String jsonToken = String.format("{\"idToken\":\"%s\"}", token);
                post(url, jsonToken, null);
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
