/*
 * Swaps a token for an OAuth token through the open API exchange endpoint. The constructor builds
 * and sends the request. onResult parses the reply and hands the result to the subclass's
 * onTokenExchangeSuccess.
 */
package rogo.iot.module.rogocoreimpl.api.openapi;

import okhttp3.Request;
import okhttp3.RequestBody;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.OAuthToken;

public abstract class ApiAuthExchangeToken extends IoTHttpRequestQueue {

    private final String URL_EXCHANGE_TOKEN = CloudUrl.OPEN_API_ROOT_URL + "authen/exchangetoken";

    public ApiAuthExchangeToken(String token, String appKey, String appSecretKey, boolean isLoginToken) {
        // The body is always an empty JSON object. The token goes only in the x-token header.
        Request.Builder builder = createBuilder(URL_EXCHANGE_TOKEN, appKey, appSecretKey)
                .post(RequestBody.create("{}", JSON));
        builder.addHeader("x-token", token);
        // A true isLoginToken sends grant type CUSTOM_TOKEN. A false one sends REFRESH_TOKEN.
        if (isLoginToken) {
            builder.addHeader("x-granttype", "CUSTOM_TOKEN");
        } else {
            builder.addHeader("x-granttype", "REFRESH_TOKEN");
        }

        call(builder);
    }

    @Override
    protected void onResult(String result) {
        try {
            // A parse exception, or one thrown from the subclass callback, is reported as onError
            // with code -1 and the exception message.
            onTokenExchangeSuccess(new JsonUtils().fromJson(result, OAuthToken.class));
        } catch (Exception ex) {
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onTokenExchangeSuccess(OAuthToken token);
}
