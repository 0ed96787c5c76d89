/*
 * Declares account calls: sign up, sign in by credentials, login token or sharing code, password
 * reset, sign out and account disabling. It also declares accessors for the setup handlers and
 * host-device event listeners. Partner sign-in gets a login token as a String, the type that
 * signIn and getAccessTokenByLoginToken take.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

/**
 * What SmartSdk adds to SdkBaseHandler: accounts, device setup and host-device events.
 */
public interface SmartSdkInterface extends SdkBaseHandler {
    /**
     * Answers with a code as a String, the type that signInWithSharingUserCode takes.
     */
    void createSharingUserCode(RequestCallback<String> requestCallback);
    void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback requestCallback);
    void signInWithSharingUserCode(String code, AuthRequestCallback successCallback);
    /**
     * Overload that adds verifyId.
     */
    void signInWithSharingUserCode(String code, String verifyId, AuthRequestCallback successCallback);
    void signIn(String loginToken, AuthRequestCallback successCallback);
    /**
     * Overload that takes name, email, phone and password instead of a login token.
     */
    void signIn(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback);
    void signUp(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback);
    void forgot(String email, AuthRequestCallback successCallback);
    /**
     * Takes an OTP code with the new password.
     */
    void updatePasswordOrVerifyAccount(String otpCode, String newPassword, AuthRequestCallback authRequestCallback);
    void signOut(AuthRequestCallback successCallback);
    void disableAccount(SuccessStatusCallback successStatusCallback);
    ConfigGatewayDeviceHandler configGatewayDeviceHandler();
    ConfigMeshDeviceHandler configMeshDeviceHandler();
    ConfigWileDirectDeviceHandler configWileDirectDeviceHandler();
    DiscoverySmartDeviceHandler discoverySmartDeviceHandler();
    ConfigZigbeeDeviceHandler configZigbeeDeviceHandler();
    ConfigRfDeviceHandler configRfDeviceHandler();
    ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler();
    NotificationHandler notificationHandler();
    Config3rdCameraDeviceHandler config3rdCameraDeviceHandler();
    /**
     * Asks for an OTP for a phone and partner. getLoginTokenForPartner then takes that phone, the
     * OTP and the same partner id.
     */
    void requestOtpPartner(String phoneNumber, String partnerId, SuccessStatusCallback successStatusCallback);
    void getLoginTokenForPartner(String phoneNumber, String otpVerify, String partnerId, RequestCallback<String> requestCallback);
    /**
     * Pairs with unregisterLocalDeviceEventCallback below.
     */
    void registerLocalDeviceEventCallback(LocalDeviceEventCallback localDeviceEventCallback);
    void unregisterLocalDeviceEventCallback(LocalDeviceEventCallback localDeviceEventCallback);
    boolean isAuthenticated();
}
