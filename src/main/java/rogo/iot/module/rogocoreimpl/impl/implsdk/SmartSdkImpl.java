/*
 * Exposes the SDK's account and device-setup entry points, passing each call to either the
 * IoTAuthHandler singleton or the RogoSmartAppService that the base class supplies. The device
 * handler getters return null until onRogoServiceConnected builds each handler around the
 * connected service. The notification handler is the exception: it is only set from outside
 * through setNotificationHandler. Local-device listeners are kept in a map keyed by their id, and
 * the base-class network hooks fan mesh and zigbee readiness and new USB radio devices out to
 * every registered listener. Partner OTP calls skip the service and post small JSON bodies
 * directly over HTTP, reporting through the caller's callback.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk;

import java.util.HashMap;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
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
import rogo.iot.module.rogocore.sdk.handler.SettingDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartSdkInterface;
import rogo.iot.module.rogocoreimpl.impl.implfpt.Config3RdCameraDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ConfigGatewayDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ConfigIrRemoteDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ConfigMeshDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ConfigRfDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ConfigWileDirectDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ConfigZigbeeDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.DiscoverySmartDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.LocalDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.SettingDeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

public class SmartSdkImpl extends SdkBaseImpl implements SmartSdkInterface {

    private final String TAG = "SmartSdkImpl";

    /**
     * These handler fields are assigned only in onRogoServiceConnected, so each getter below
     * returns null if it is called before the service has connected.
     */
    private ConfigGatewayDeviceHandler configGatewayDeviceHandler;
    private ConfigMeshDeviceHandler configMeshDeviceHandler;
    private ConfigWileDirectDeviceHandler configWileDirectDeviceHandler;
    private ConfigZigbeeDeviceHandler configZigbeeDeviceHandler;
    private ConfigRfDeviceHandler configRfDeviceHandler;
    private ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler;
    private DiscoverySmartDeviceHandler discoverySmartDeviceHandler;
    /**
     * Unlike the other handlers, this one is not created on service connection; it holds whatever
     * was last passed to setNotificationHandler, or null.
     */
    private NotificationHandler notificationHandler;
    private SettingDeviceHandler settingDeviceHandler;
    private LocalDevHandler localDevHandler;
    private Config3rdCameraDeviceHandler config3RdCameraDeviceHandler;

    /**
     * Listeners are keyed by their getId(), so registering a second listener with the same id
     * replaces the first. The network event methods iterate over the values of this map.
     */
    private final HashMap<String, LocalDeviceEventCallback> hostDeviceEventCallbacks = new HashMap<>();

    @Override
    public void setNotificationHandler(NotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    @Override
    public void createSharingUserCode(RequestCallback<String> requestCallback) {
        // The verify id comes from the base class, so the code is created for whatever id the SDK
        // currently holds.
        getRogoSmartAppService().createSharingUserCode(getShairingUserVerifyId(), requestCallback);
    }

    @Override
    public void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback requestCallback) {
        IoTAuthHandler.instance().getAccessTokenByLoginToken(loginToken, requestCallback);
    }

    @Override
    public void signInWithSharingUserCode(String code, AuthRequestCallback successCallback) {
        // Uses the same base-class verify id as createSharingUserCode, so a code created here can
        // be redeemed without the caller passing the id.
        signInWithSharingUserCode(code, getShairingUserVerifyId(), successCallback);
    }

    @Override
    public void signInWithSharingUserCode(String code, String verifyId, AuthRequestCallback successCallback) {
         getRogoSmartAppService().signinWithShairingCode(code, verifyId, successCallback);
    }

    @Override
    public void signIn(String loginToken, AuthRequestCallback successCallback) {
        getRogoSmartAppService().signIn(loginToken, successCallback);
    }

    @Override
    public void signIn(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback) {
        getRogoSmartAppService().signIn(userName, email, phone, pwd, successCallback);
    }

    @Override
    public void signUp(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback) {
        IoTAuthHandler.instance().signUp(userName, email, phone, pwd, successCallback);
    }

    @Override
    public void forgot(String email, AuthRequestCallback successCallback) {
        // The wrapper forwards both outcomes unchanged, with the same code and message on failure.
        IoTAuthHandler.instance().forgot(email, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                successCallback.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                successCallback.onFailure(code, msg);
            }
        });
    }

    @Override
    public void updatePasswordOrVerifyAccount(String otpCode, String newPassword, AuthRequestCallback authRequestCallback) {
        // The OTP is upper-cased before it is sent, so "ab12" goes out as "AB12"; a null otpCode
        // throws a NullPointerException here, before the service is called.
        otpCode = otpCode.toUpperCase();
        getRogoSmartAppService().updatePasswordOrVerifyAccount(otpCode, newPassword, authRequestCallback);
    }

    @Override
    public void signOut(AuthRequestCallback successCallback) {
        ILogR.D(TAG, "signOut: successCallback");
        // The service's local sign-out runs only after the auth handler reports success, and
        // before the caller's success callback. On failure the service state is left as it was and
        // only the caller is told.
        IoTAuthHandler.instance().signOut(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                getRogoSmartAppService().signOutInternal();
                successCallback.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                successCallback.onFailure(code, msg);
            }
        });
    }

    @Override
    public void disableAccount(SuccessStatusCallback successStatusCallback) {
        getRogoSmartAppService().disableAccount(successStatusCallback);
    }

    @Override
    public HashMap<String, String> getUserInfors() {
        return null;
    }

    @Override
    public ConfigGatewayDeviceHandler configGatewayDeviceHandler() {
        return configGatewayDeviceHandler;
    }

    @Override
    public ConfigMeshDeviceHandler configMeshDeviceHandler() {
        return configMeshDeviceHandler;
    }

    @Override
    public ConfigWileDirectDeviceHandler configWileDirectDeviceHandler() {
        return configWileDirectDeviceHandler;
    }

    @Override
    public DiscoverySmartDeviceHandler discoverySmartDeviceHandler() {
        return discoverySmartDeviceHandler;
    }

    @Override
    public ConfigZigbeeDeviceHandler configZigbeeDeviceHandler() {
        return configZigbeeDeviceHandler;
    }

    @Override
    public ConfigRfDeviceHandler configRfDeviceHandler() {
        return configRfDeviceHandler;
    }

    @Override
    public ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler() {
        return configIrRemoteDeviceHandler;
    }

    @Override
    public NotificationHandler notificationHandler() {
        return notificationHandler;
    }

    @Override
    public Config3rdCameraDeviceHandler config3rdCameraDeviceHandler() {
        return config3RdCameraDeviceHandler;
    }

    @Override
    public SettingDeviceHandler settingDeviceHandler() {
        return settingDeviceHandler;
    }

    @Override
    public LocalDevHandler hostDeviceHandler() {
        return localDevHandler;
    }

    @Override
    public void requestOtpPartner(final String phoneNumber, final String partnerId, final SuccessStatusCallback successStatusCallback) {
        // A null partnerId returns without calling the callback. Only "FPT" is accepted; any other
        // id fails at once with code -1.
        if (partnerId != null) {
            if (partnerId.equals("FPT")) {
                // The response body is ignored: any result that reaches onResult counts as
                // success, and HTTP errors pass their code and message straight through.
                new IoTHttpRequestQueue(){
                    protected void onResult(String result) {
                        successStatusCallback.onSuccess();
                    }

                    @Override
                    protected void onError(int code, String errorMsg) {
                        successStatusCallback.onFailure(code, errorMsg);
                    }
                }.post(getUrlRequestOtpFpt(), String.format("{\"phone\":\"%s\" }", phoneNumber), null);

            } else {
                successStatusCallback.onFailure(-1, "Not support this partner " + partnerId);
            }
        }
    }

    @Override
    public void getLoginTokenForPartner(String phoneNumber, String otpVerify, String partnerId, final RequestCallback<String> requestCallback) {
        // A null partnerId returns without calling the callback; any other id than the one
        // accepted fails with code -1.
        if (partnerId != null) {
            if (partnerId.equals("FPT")) {
                new IoTHttpRequestQueue(){
                    protected void onResult(String result) {
                        try {
                            // The response must be a JSON object with a string "loginToken". A
                            // non-JSON body or a missing key lands in the catch and fails with
                            // code -1 and the exception's message.
                            JSONObject jsonObject = new JSONObject(result);
                            requestCallback.onSuccess(jsonObject.getString("loginToken"));
                        } catch (Exception e) {
                            requestCallback.onFailure(-1, e.getMessage());
                        }
                    }

                    @Override
                    protected void onError(int code, String errorMsg){
                        requestCallback.onFailure(code, errorMsg);
                    }

                }.post(getUrlVerifyOtpFpt(), String.format("{\"phone\":\"%s\", \"otp_code\":\"%s\" }", phoneNumber, otpVerify), null);
            } else {
                requestCallback.onFailure(-1, "Not support this partner " + partnerId);
            }
        }
    }

    @Override
    protected void onRogoServiceConnected(RogoSmartAppService rogoSmartAppService) {
        ILogR.D(TAG, "onRogoServiceConnected");
        configGatewayDeviceHandler = new ConfigGatewayDeviceHandlerImpl(rogoSmartAppService);
        configMeshDeviceHandler = new ConfigMeshDeviceHandlerImpl(rogoSmartAppService);
        configZigbeeDeviceHandler = new ConfigZigbeeDeviceHandlerImpl(rogoSmartAppService);
        configRfDeviceHandler = new ConfigRfDeviceHandlerImpl(rogoSmartAppService);
        configIrRemoteDeviceHandler = new ConfigIrRemoteDeviceHandlerImpl(rogoSmartAppService);
        configWileDirectDeviceHandler = new ConfigWileDirectDeviceHandlerImpl(rogoSmartAppService);
        localDevHandler = new LocalDeviceHandlerImpl(rogoSmartAppService);
        config3RdCameraDeviceHandler = new Config3RdCameraDeviceHandlerImpl(rogoSmartAppService);
        discoverySmartDeviceHandler = new DiscoverySmartDeviceHandlerImpl(rogoSmartAppService);
        settingDeviceHandler = new SettingDeviceHandlerImpl(rogoSmartAppService);

    }

    @Override
    public void registerLocalDeviceEventCallback(LocalDeviceEventCallback localDeviceEventCallback) {
        // The map is final and created with the object, so the first check always passes; in
        // practice only a null listener takes the else branch, which just logs.
        if (hostDeviceEventCallbacks != null && localDeviceEventCallback != null) {
            ILogR.D(TAG, "hostDeviceEventCallbacks != null");
            hostDeviceEventCallbacks.put(localDeviceEventCallback.getId(), localDeviceEventCallback);
        } else {
            ILogR.D(TAG, "hostDeviceEventCallbacks == null", (hostDeviceEventCallbacks == null));
        }
    }

    private final Object object = new Object();
    @Override
    public void unregisterLocalDeviceEventCallback(LocalDeviceEventCallback localDeviceEventCallback) {
        // Removal runs under the lock object, and any exception it throws is swallowed, so
        // unregistering never fails toward the caller. Removing an unknown id has no effect.
        synchronized (object) {
            try {
                if (hostDeviceEventCallbacks != null && localDeviceEventCallback != null) {
                    hostDeviceEventCallbacks.remove(localDeviceEventCallback.getId());
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onNwkIoTReadyStatus(int radioNwkType, boolean isReady) {
        // Type 1 is handled as mesh and type 3 as zigbee, and any other type is ignored. For
        // example, (3, true) calls onZigbeeReady(true) on every registered listener, and none of
        // them gets onMeshReady.
        switch (radioNwkType) {
            case 1: // mesh
                for (LocalDeviceEventCallback localDeviceEventCallback : hostDeviceEventCallbacks.values()) {
                    localDeviceEventCallback.onMeshReady(isReady);
                }
                break;
            case 3: // zigbee
                for (LocalDeviceEventCallback localDeviceEventCallback : hostDeviceEventCallbacks.values()) {
                    localDeviceEventCallback.onZigbeeReady(isReady);
                }
                break;
        }
    }

    @Override
    protected void onNewRadioNwkUsbDevice(int radioNwkType, String mac) {
        // Only type 3 is handled. Each listener receives the new device's mac through
        // onNewZbExternalDevice; other radio types produce no callback.
        switch (radioNwkType) {
            case 3: // zigbee
                for (LocalDeviceEventCallback localDeviceEventCallback : hostDeviceEventCallbacks.values()) {
                    localDeviceEventCallback.onNewZbExternalDevice(mac);
                }
                break;
        }
    }

    @Override
    public synchronized void closeConnectionService() {
    }

    @Override
    public boolean isAuthenticated() {
        // Authentication state is read from the auth handler singleton, not from the connected
        // service, so it can be checked before onRogoServiceConnected has run.
        return IoTAuthHandler.instance().isAuthenticated();
    }
}
