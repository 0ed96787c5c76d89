/*
 * Holds the single process-wide SdkBaseHandler and exposes static entry points that forward to it.
 * A subclass supplies the handler through initInstance. An initV2 overload creates it once,
 * initializes it with or without app credentials and attaches an optional notification handler,
 * and only then publishes it to the volatile instance field. Every static accessor dereferences
 * that field, so initV2 must complete before any of them is called.
 */
package rogo.iot.module.rogocore.sdk;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;
import rogo.iot.module.rogocoreimpl.app.AppConfig;

public abstract class SdkBase {
    /**
     * These static flags are plain, non-volatile fields with no locking, so a write on one thread
     * is not guaranteed to be seen on another.
     */
    public static boolean isProductionVersion = false;
    public static boolean isForceStagingSvr = false;
    public static boolean isForceProduction = false;
    public static boolean isV2DeviceBleConfig = false;
    public static boolean isSupportModelDevelopment = false;
    public static boolean isSupportDescInfo = true;
    public static long timeBeforeLoadDataApp = 0;

    /**
     * Volatile, so a handler assigned inside initV2 is seen fully set up by threads that read it
     * without a lock, such as isMqttAvailable.
     */
    protected static volatile SdkBaseHandler instance;

    /**
     * Shares the SdkBase.class lock with the initV2 setup blocks.
     */
    public static synchronized boolean isAlreadyInit() {
        return instance != null;
    }

    /**
     * Only turns local control off; nothing in this class turns it back on.
     */
    public static synchronized void disableLocalControl() {
        AppConfig.allowLocalControl = false;
    }

    public SdkBase() {

    }

    /**
     * Synchronized on this object; the setup itself also locks SdkBase.class, so it excludes the
     * static synchronized methods and initV2 running on another SdkBase object.
     */
    public synchronized void initV2() throws Exception {
        initV2(null);
    }

    /**
     * The null check inside the class lock means repeated or concurrent calls create at most one
     * handler; later calls, including ones passing a different notiHandler, change nothing. A null
     * from initInstance leaves instance unset.
     */
    public synchronized void initV2(NotificationHandler notiHandler) throws Exception {
        synchronized (SdkBase.class) {
            if (instance == null) {
                // instance is assigned only after both handler calls succeed, so an exception from
                // either leaves instance null and a later call can try again.
                SdkBaseHandler handler = initInstance();
                if (handler != null) {
                    handler.initV2();
                    handler.setNotificationHandler(notiHandler);
                    instance = handler;
                }
            }
        }
    }

    public synchronized void initV2(String appID, String appKey) throws Exception {
        initV2(appID, appKey, null);
    }

    /**
     * Follows the same once-only rule as initV2(NotificationHandler), but initializes the handler
     * with appID and appKey.
     */
    public synchronized void initV2(String appID, String appKey, NotificationHandler notiHandler) throws Exception {
        synchronized (SdkBase.class) {
            if (instance == null) {
                SdkBaseHandler handler = initInstance();
                if (handler != null) {
                    handler.initV2(appID, appKey);
                    handler.setNotificationHandler(notiHandler);
                    instance = handler;
                }
            }
        }
    }

    /**
     * Locks this object rather than SdkBase.class; before initialization it does nothing, and the
     * handler passed is not kept for a later initV2.
     */
    public synchronized void setNotificationHandler(NotificationHandler notiHandler) {
        if (instance != null) {
            instance.setNotificationHandler(notiHandler);
        }
    }

    /**
     * Called under the SdkBase.class lock; returning null skips setup and leaves instance unset.
     */
    protected abstract SdkBaseHandler initInstance();

    /**
     * Like every accessor below, this throws NullPointerException if no handler has been published
     * yet.
     */
    public static synchronized void connectService(SmartSdkConnectCallback smartSdkListener) {
        instance.connectService(smartSdkListener);
    }

    public static synchronized void closeConnectionService() {
        instance.closeConnectionService();
    }

    /**
     * Not synchronized, so it relies only on the volatile read of instance; isControlAvailable and
     * getUserInformation do the same.
     */
    public static boolean isMqttAvailable() {
        return instance.isMqttAvailable();
    }

    public static boolean isControlAvailable() {
        return instance.isControlAvailable();
    }

    public static synchronized void registerEventCallback(SmartSdkEventCallback smartSdkEventCallback) {
        instance.registerEventCallback(smartSdkEventCallback);
    }

    public static synchronized void registerDeviceStateCallback(SmartSdkDeviceStateCallback smartSdkDeviceStateCallback) {
        instance.registerDeviceStateCallback(smartSdkDeviceStateCallback);
    }

    public static synchronized void registerAuthenRequestListener(SmartSdkAuthenRequestListener smartSdkAuthenRequestListener) {
        instance.registerAuthenRequestListener(smartSdkAuthenRequestListener);
    }

    public static synchronized void setServiceEventCallback(SmartSdkEventCallback smartSdkEventCallback) {
        instance.setServiceEventCallback(smartSdkEventCallback);
    }

    public static synchronized void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback smartSdkDeviceStateCallback) {
        instance.setServiceDeviceStateCallback(smartSdkDeviceStateCallback);
    }

    public static synchronized void unregisterEventCallback(SmartSdkEventCallback smartSdkEventCallback) {
        instance.unregisterEventCallback(smartSdkEventCallback);
    }

    public static synchronized void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback smartSdkDeviceStateCallback) {
        instance.unregisterDeviceStateCallback(smartSdkDeviceStateCallback);
    }

    public static synchronized void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback smartSdkOTADeviceStateCallback) {
        instance.registerOTADeviceStateCallback(smartSdkOTADeviceStateCallback);
    }

    public static synchronized void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback smartSdkOTADeviceStateCallback) {
        instance.unregisterOTADeviceStateCallback(smartSdkOTADeviceStateCallback);
    }

    public static HashMap<String, String> getUserInformation() {
        return instance.getUserInfors();
    }

    public static synchronized String getAppLocation() {
        return instance.getAppLocation();
    }

    public static synchronized void setAppLocation(String appLocationId) {
        instance.setAppLocation(appLocationId);
    }

    public static synchronized LocationHandler locationHandler() {
        return instance.locationHandler();
    }

    public static synchronized GroupHandler groupHandler() {
        return instance.groupHandler();
    }

    public static synchronized DeviceHandler deviceHandler() {
        return instance.deviceHandler();
    }

    public static synchronized ControlHandler controlHandler() {
        return instance.controlHandler();
    }

    public static synchronized StateHandler stateHandler() {
        return instance.stateHandler();
    }

    public static synchronized ConfigIpCameraHandler ipCameraHandler() {
        return instance.ipCameraHandler();
    }

    public static synchronized ThirdPartyHandler thirdPartyHandler() {
        return instance.thirdPartyHandler();
    }

    public static synchronized IoTProductModel getProductModel(String productId) {
        return instance.getProductModel(productId);
    }

    public static synchronized IoTDescAttribute getAttributeDesc(int attributeId) {
        return instance.getAttributeDesc(attributeId);
    }


}
