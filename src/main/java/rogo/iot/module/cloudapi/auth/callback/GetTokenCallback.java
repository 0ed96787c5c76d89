package rogo.iot.module.cloudapi.auth.callback;

/**
 * Answers a request for the session's access token.
 */
public interface GetTokenCallback {
    void onAccessToken(String apiKey, String accessToken);

    void onGetTokenFailure(int errorCode, String message);
}
