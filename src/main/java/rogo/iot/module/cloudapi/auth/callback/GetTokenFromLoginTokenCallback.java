package rogo.iot.module.cloudapi.auth.callback;

/**
 * Answers IoTAuthHandler.getAccessTokenByLoginToken: the token pair the login token was exchanged
 * for, or the failure.
 */
public interface GetTokenFromLoginTokenCallback {
    void onAccessToken(String accessToken, String refreshToken);

    void onGetTokenFailure(int errorCode, String message);
}
