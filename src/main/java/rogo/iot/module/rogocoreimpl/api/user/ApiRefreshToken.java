/*
 * Refreshes a session by posting a refresh_token form to the Google secure token service as soon
 * as it is constructed, and hands successful replies to onResult on the platform runnable handler.
 * On the first 400 error, when fromId is set, it posts once to a renew-token endpoint with the
 * expired token; other errors go to onRefreshTokenFailure.
 */
package rogo.iot.module.rogocoreimpl.api.user;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import rogo.iot.module.cloudapi.http.IoTHttpRequestBase;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;

public abstract class ApiRefreshToken extends IoTHttpRequestBase {
    private String TAG = "ApiRefreshToken";

    private final String URL_REFRESH_TOKEN = "https://securetoken.googleapis.com/v1/token?key=%s";

    String mFromId;
    String mRogoApiKey;
    String mTokenExpired;
    String mRefreshToken;

    public ApiRefreshToken(String authApiKey, String rogoApiKey, String refreshToken, String tokenExpired, String fromId) {
        mFromId = fromId;
        mRogoApiKey = rogoApiKey;
        mTokenExpired = tokenExpired;
        mRefreshToken = refreshToken;
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("grant_type", "refresh_token");
        fb.add("refresh_token", refreshToken);
        RequestBody rb = fb.build();
        Request.Builder builder = new Request.Builder();
        builder.url(String.format(URL_REFRESH_TOKEN, authApiKey));
        builder.post(rb);
        call(builder);
    }

    /**
     * Allows a single fallback attempt; it is cleared before the fallback post, so an error from
     * that post is reported rather than retried.
     */
    boolean retry = true;
    @Override
    protected void onSuccess(Request.Builder requestBuilder, String responseString) {
        // onResult is posted to the platform handler, so subclasses receive it there and not
        // inside this callback.
        IoTPlatform.facRunnableHandler().post(() -> {
            onResult(responseString);
        });
    }

    @Override
    protected void onTokenExpired(Request.Builder requestBuilder) {
    }

    @Override
    protected void onResultError(Request.Builder requestBuilder, int errorCode, String responseString) {
        ILogR.D(TAG, "onError", errorCode, responseString);
        if(errorCode == 400 && mFromId != null && retry){
            retry = false;
            // Fall back to renewing the token through the vendor cloud once
            String renewTokenUrl = "https://voicefulfillment.iot-vendor.example/api/v1/" + String.format("authen/user/renewtoken?key=%s&from=%d", mRogoApiKey, 1);
            String postRenewToken = "{\"id\":\"" + mFromId + "\"}";
            post(renewTokenUrl, postRenewToken, mTokenExpired);
        }
        else{
            onRefreshTokenFailure(errorCode, responseString);
        }
    }

    protected abstract void onRefreshTokenFailure(int errorCode, String errorBody);

    protected abstract void onResult(String json);


}
