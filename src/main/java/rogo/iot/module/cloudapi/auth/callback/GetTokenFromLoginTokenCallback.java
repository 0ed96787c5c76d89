package rogo.iot.module.cloudapi.auth.callback;

/**
 * Passed along to IoTAuthHandler.getAccessTokenByLoginToken; no caller reads a member of it.
 */
public interface GetTokenFromLoginTokenCallback {
}
