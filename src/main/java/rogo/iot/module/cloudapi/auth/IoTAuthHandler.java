package rogo.iot.module.cloudapi.auth;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * The session's authentication, installed once with setInstance. instance() is null until then.
 */
public abstract class IoTAuthHandler {
    private static volatile IoTAuthHandler instance;

    public static IoTAuthHandler instance() {
        return instance;
    }

    public static void setInstance(IoTAuthHandler handler) {
        instance = handler;
    }

    public abstract boolean isAuthenticated();

    public abstract String getUserId();

    public abstract String getAuthApiKey();

    /**
     * requestId names the session asking (it may be null); the token comes back through the
     * callback.
     */
    public abstract void getAccessToken(String requestId, GetTokenCallback getTokenCallback);

    public abstract void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback requestCallback);

    /**
     * Renews the session's access token; the HTTP layer calls it when the cloud rejects an
     * expired token. A null sessionId lets the handler use the last one it was given.
     */
    public abstract void refreshToken(String sessionId, SuccessStatus successStatus);

    public abstract void signIn(String authCode, AuthRequestCallback successCallback);

    public abstract void signIn(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback);

    public abstract void signUp(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback);

    public abstract void forgot(String username, AuthRequestCallback successCallback);

    public abstract void updatePasswordOrVerifyAccount(String otpCode, String password, AuthRequestCallback successCallback);

    /**
     * The callback may be null.
     */
    public abstract void signOut(AuthRequestCallback authRequestCallback);
}
