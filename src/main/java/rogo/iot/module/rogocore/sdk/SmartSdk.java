/*
 * Builds its handler as SmartSdkImpl and adds static methods for accounts, partner OTP login,
 * sharing codes, host-device events, device setup handlers, app preferences and labels. Each call
 * forwards to the shared instance. The account and setup calls first cast it to SmartSdkInterface,
 * while the rest use SdkBaseHandler methods directly. These static synchronized methods lock
 * SmartSdk.class, not SdkBase.class, so they do not exclude the inherited static methods or the
 * initV2 setup block.
 */
package rogo.iot.module.rogocore.sdk;

import java.io.InputStream;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigGatewayDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.SettingDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartSdkInterface;
import rogo.iot.module.rogocoreimpl.impl.implsdk.SmartSdkImpl;

public class SmartSdk extends SdkBase {
    private final String TAG = "SmartSdk";

    public static InputStream streamFileAttributeDesc;
    public static InputStream[] streamFileTextResource;
    public static String language = "vn";

    public SmartSdk() {

    }

    /**
     * Returns null when a handler already exists. If SmartSdkImpl construction throws, the error is
     * printed and rethrown unchecked with its cause.
     */
    @Override
    protected SdkBaseHandler initInstance() {
        // initV2 calls this inside its SdkBase.class block, so this check agrees with the one
        // initV2 has just made.
        if (instance == null) {
            try {
                return new SmartSdkImpl();
            } catch (Exception e) {
                System.out.println("initInstance: error = " + e);
                throw new RuntimeException("initInstance: error", e);
            }
        }
        return null;
    }

    /**
     * Every call cast to SmartSdkInterface needs a published handler that implements it; otherwise
     * the cast throws ClassCastException, and with no handler the call throws
     * NullPointerException.
     */
    public static synchronized void requestOtpPartner(String mobile, String partnerId, SuccessStatusCallback successStatusCallback) {
        ((SmartSdkInterface)instance).requestOtpPartner(mobile, partnerId, successStatusCallback);
    }

    public static synchronized void getLoginTokenForPartner(String mobile, String otpCode, String partnerId, RequestCallback<String> requestCallback) {
        ((SmartSdkInterface)instance).getLoginTokenForPartner(mobile, otpCode, partnerId, requestCallback);
    }

    /**
     * Forwards the token to getAccessTokenByLoginToken; the public name differs from the handler
     * method.
     */
    public static synchronized void getAccessTokenByCustomToken(String token, GetTokenFromLoginTokenCallback requestCallback) {
        ((SmartSdkInterface)instance).getAccessTokenByLoginToken(token, requestCallback);
    }

    public static synchronized void requestSharingCode(RequestCallback<String> callback) {
        ((SmartSdkInterface)instance).createSharingUserCode(callback);
    }

    /**
     * This overload passes only the sharing code, while the next one also passes verifyId to the
     * handler.
     */
    public static synchronized void signInWithSharingCodeUser(String sharingCode, AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).signInWithSharingUserCode(sharingCode, authRequestCallback);
    }

    public static synchronized void signInWithSharingCodeUser(String sharingCode, String verifyId, AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).signInWithSharingUserCode(sharingCode, verifyId, authRequestCallback);
    }

    public static synchronized void signIn(String token, AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).signIn(token, authRequestCallback);
    }

    /**
     * Passes username, email, phone and password to the handler unchanged.
     */
    public static synchronized void signIn(String username, String email, String phone, String password, AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).signIn(username, email, phone, password, authRequestCallback);
    }

    public static synchronized void signUp(String username, String email, String phone, String password, AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).signUp(username, email, phone, password, authRequestCallback);
    }

    public static synchronized void forgot(String email, AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).forgot(email, authRequestCallback);
    }

    public static synchronized void updatePasswordOrVerifyAccount(String otpCode, String password, AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).updatePasswordOrVerifyAccount(otpCode, password, authRequestCallback);
    }

    public static synchronized void signOut(AuthRequestCallback authRequestCallback) {
        ((SmartSdkInterface)instance).signOut(authRequestCallback);
    }

    public static synchronized void disableAccount(SuccessStatusCallback successStatusCallback) {
        ((SmartSdkInterface)instance).disableAccount( successStatusCallback);
    }

    /**
     * The host-device names map to registerLocalDeviceEventCallback and
     * unregisterLocalDeviceEventCallback on the handler.
     */
    public static synchronized void registerHostDeviceEventCallback(LocalDeviceEventCallback localDeviceEventCallback) {
        ((SmartSdkInterface)instance).registerLocalDeviceEventCallback(localDeviceEventCallback);
    }

    public static synchronized void unregisterHostDeviceEventCallback(LocalDeviceEventCallback localDeviceEventCallback) {
        ((SmartSdkInterface)instance).unregisterLocalDeviceEventCallback(localDeviceEventCallback);
    }

    /**
     * The getters from here through configIrRemoteDeviceHandler need the SmartSdkInterface cast;
     * the later ones call SdkBaseHandler directly.
     */
    public static synchronized ConfigGatewayDeviceHandler configGatewayDeviceHandler() {
        return ((SmartSdkInterface)instance).configGatewayDeviceHandler();
    }

    public static synchronized ConfigMeshDeviceHandler configMeshDeviceHandler() {
        return ((SmartSdkInterface)instance).configMeshDeviceHandler();
    }

    public static synchronized ConfigWileDirectDeviceHandler configWileDirectDeviceHandler() {
        return ((SmartSdkInterface)instance).configWileDirectDeviceHandler();
    }

    public static synchronized DiscoverySmartDeviceHandler discoverySmartDeviceHandler() {
        return ((SmartSdkInterface)instance).discoverySmartDeviceHandler();
    }

    public static synchronized Config3rdCameraDeviceHandler config3rdCameraDeviceHandler() {
        return ((SmartSdkInterface)instance).config3rdCameraDeviceHandler();
    }

    public static synchronized NotificationHandler notificationHandler() {
        return ((SmartSdkInterface)instance).notificationHandler();
    }

    public static synchronized ConfigZigbeeDeviceHandler configZigbeeDeviceHandler() {
        return ((SmartSdkInterface)instance).configZigbeeDeviceHandler();
    }

    public static synchronized ConfigRfDeviceHandler configRfDeviceHandler() {
        return ((SmartSdkInterface)instance).configRfDeviceHandler();
    }

    public static synchronized ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler() {
        return ((SmartSdkInterface)instance).configIrRemoteDeviceHandler();
    }

    /**
     * Uses an SdkBaseHandler method without a cast, so it works with any published handler that is
     * not null.
     */
    public static synchronized SmartFeatureHandler smartFeatureHandler() {
        return instance.smartFeatureHandler();
    }

    public static synchronized SettingDeviceHandler settingDeviceHandler() {
        return instance.settingDeviceHandler();
    }

    public static synchronized LocalDevHandler hostDeviceHandler() {
        return instance.hostDeviceHandler();
    }

    public static synchronized IJSONUtil getJsonUtil() {
        return instance.getJsonUtil();
    }

    /**
     * Reads and writes app preferences by key through the handler; this class keeps no copy.
     */
    public static synchronized String getAppPrefData(String keyData) {
        return instance.getAppPrefData(keyData);
    }

    public static synchronized void setAppPrefData(String keyData, String appPrefData) {
        instance.setAppPrefData(keyData, appPrefData);
    }

    /**
     * Throws instead of returning false when no handler has been published.
     */
    public static synchronized boolean isAuthenticated() {
        return ((SmartSdkInterface)instance).isAuthenticated();
    }

    public static synchronized String getLabel(String key) {
        return instance.getLabel(key);
    }

    public static synchronized void resyncListModel(SuccessStatusCallback successStatusCallback) {
        instance.resyncListModel(successStatusCallback);
    }

    /**
     * Returns a fixed literal and never reads instance, so it can be called before initV2.
     */
    public static String version() {
        return "1.1.0-alpha";
    }
}
