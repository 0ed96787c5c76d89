/*
 * Declares management of third-party links. It registers service handlers and links accounts
 * through a handler or a native service type. It also looks up, refreshes, reloads and disconnects
 * links. Spotify linking on a device has start, cancel and unlink calls, and its service info is
 * read directly.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.RequestLinkSpotifyAccountCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;

/**
 * Linkings of the user with third-party services.
 */
public interface ThirdPartyHandler {
    void register3rdHandler(IoTService3rdHandler iotService3rdHandler);
    /**
     * Takes the type as a String, while IoTService3rdHandler.getService3rdType returns an int.
     */
    void unregister3rdHandler(String service3rdType);
    Collection<IoTLinking> get3rdLinkings();
    void disconnect(IoTLinking ioTLinking, SuccessStatus successStatus);
    /**
     * Links through a registered handler. startLinkingNativeService takes an int service type
     * instead.
     */
    void startLinking(IoTService3rdHandler service3rdHandler, String authenticationCode, RequestCallback<IoTLinking> requestCallback);
    void startLinkingNativeService(int serviceType, String authCode, RequestCallback<IoTLinking> linkingRequestCallback);
    /**
     * seconds bounds the attempt, and cancelLinkingDeviceSpotifyAccountByConnect stops it.
     */
    void linkingDeviceSpotifyAccountByConnect(String deviceId, int seconds, RequestLinkSpotifyAccountCallback requestLinkSpotifyAccountCallback);
    void cancelLinkingDeviceSpotifyAccountByConnect();
    void unlinkSpotifyAccount(String deviceId, SuccessStatus successStatus);
    IoTSpotifyServiceInfo getSpotifyServiceInfoOnDevice(String deviceId);
    /**
     * Overloads: one finds a link by int service type, the other by uuid.
     */
    IoTLinking get(int service);
    IoTLinking get(String uuid);
    IoTLinking getLinkingSpotifyByDevice(String deviceId);
    void refresh(String uuid, RequestCallback<IoTLinking> requestCallback);
    /**
     * Unlike refresh, which takes a uuid and answers through a callback, reload takes the link
     * itself and has no callback.
     */
    void reload(IoTLinking ioTLinking);
}
