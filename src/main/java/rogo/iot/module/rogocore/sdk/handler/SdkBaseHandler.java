/*
 * Declares the SDK entry: init through one of two initV2 overloads, connectService, then reach the
 * feature handlers through accessors. Listeners for events, device state and OTA state have
 * register and unregister calls, plus separate setService setters. Product models, attribute
 * descriptions, labels and app preferences are read directly.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * The SDK instance behind SdkBase. Handler accessors return null until the service is ready.
 */
public interface SdkBaseHandler {
    IoTProductModel getProductModel(String productModelId);
    Collection<IoTProductModel> getAllProduct();
    /**
     * Pairs with getAppLocation, which returns the id stored here.
     */
    void setAppLocation(String locationId);
    String getAppLocation();
    LocationHandler locationHandler();
    GroupHandler groupHandler();
    DeviceHandler deviceHandler();
    ControlHandler controlHandler();
    StateHandler stateHandler();
    ConfigIpCameraHandler ipCameraHandler();
    SmartFeatureHandler smartFeatureHandler();
    ThirdPartyHandler thirdPartyHandler();
    void initV2() throws Exception;
    /**
     * Overload that takes the app key and secret key explicitly. Both overloads may throw.
     */
    void initV2(String initAppKey, String initAppSecretKey) throws Exception;
    void connectService(SmartSdkConnectCallback smartSdkConnectCallback);
    IoTDescAttribute getAttributeDesc(int attrType);
    String getLabel(String labelId);
    IJSONUtil getJsonUtil();
    /**
     * Values are JSON strings stored per key by setAppPrefData.
     */
    String getAppPrefData(String key);
    void setAppPrefData(String key, String json);
    void resyncListModel(SuccessStatusCallback successStatusCallback);
    /**
     * Each register call from here down has a matching unregister call, except
     * registerAuthenRequestListener.
     */
    void registerEventCallback(SmartSdkEventCallback eventCallback);
    void registerDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);
    void registerAuthenRequestListener(SmartSdkAuthenRequestListener smartSdkAuthenRequestListener);
    void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otadeviceCallback);
    /**
     * These setService setters are separate from the register calls and have no unregister
     * counterpart.
     */
    void setServiceEventCallback(SmartSdkEventCallback eventCallback);
    void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);
    void setServiceOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otadeviceCallback);
    void unregisterEventCallback(SmartSdkEventCallback eventCallback);
    void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallbak);
    void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otaDeviceCallbak);
    boolean isMqttAvailable();
    boolean isControlAvailable();
    void setNotificationHandler(NotificationHandler notificationHandler);
    /**
     * Returns user fields as string key and value pairs.
     */
    HashMap<String, String> getUserInfors();
    SettingDeviceHandler settingDeviceHandler();
    /**
     * Reaches the LocalDevHandler, under the name hostDeviceHandler.
     */
    LocalDevHandler hostDeviceHandler();
    void closeConnectionService();
}
