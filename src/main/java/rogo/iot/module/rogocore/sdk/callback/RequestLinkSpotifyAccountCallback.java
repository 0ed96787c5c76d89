package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;

public interface RequestLinkSpotifyAccountCallback {
    void onPairingCode(String code);

    /**
     * Seconds left to wait for the device to link.
     */
    void onTimeCountDown(int seconds);

    void onSuccess(IoTSpotifyServiceInfo spotifyServiceInfo);

    void onFailure(int errorCode, String msg);

    void onTimeOut();
}
