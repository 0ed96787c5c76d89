package rogo.iot.module.rogocoreimpl.app.callback;

/**
 * Has only a success path; a failed token request is reported as a null accessToken.
 */
public interface GetHomegraphTokenCallback {

    void onAccessToken(String accessToken);
}
