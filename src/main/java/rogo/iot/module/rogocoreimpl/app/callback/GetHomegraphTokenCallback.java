package rogo.iot.module.rogocoreimpl.app.callback;

/**
 * Has only a success path; no failure method is defined here.
 */
public interface GetHomegraphTokenCallback {

    void onAccessToken(String accessToken);
}
