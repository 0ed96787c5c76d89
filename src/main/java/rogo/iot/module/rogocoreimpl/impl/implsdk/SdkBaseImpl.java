/*
 * Initializes the SDK, starts the background app service and relays that service's notifications
 * to SDK listeners. Platform setup, app initialization, an optional login upgrade and the service
 * start run as a chain of asynchronous callbacks. The per-domain handlers are built only once the
 * service reports ready. One RogoAppServiceCallback receives every service notification and passes
 * it to the listeners registered by id in maps, then to one optional service-level listener of the
 * same kind. Callers must run an initV2 overload before connectService, and connect callbacks that
 * arrive early are queued until onServiceReady answers them.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.api.user.ApiGetShareLoginToken;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDescAttribute;
import rogo.iot.module.rogocoreimpl.entity.RogoDescLabel;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.impl.implauth.RogoDefaultAuth;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ConfigIpCameraHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ControlHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.DeviceHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.GroupHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.LocationHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.SmartFeatureHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.StateHandlerImpl;
import rogo.iot.module.rogocoreimpl.impl.implsdk.handler.ThirdPartyHandlerImpl;
import rogo.iot.module.rogocoreimpl.service.RogoAppServiceCallback;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

/**
 * Abstract, so a subclass must supply the three hooks for radio-network readiness, new USB radio
 * devices and the connected service; everything else is shared.
 */
public abstract class SdkBaseImpl implements SdkBaseHandler {


    /**
     * Log tag used by every ILogR call and console line in this class.
     */
    private final String TAG = "SdkBaseHandler";

    /**
     * Static, so one lock guards the listener maps of every instance; each put, remove, clear and
     * snapshot of those maps takes it.
     */
    private static final Object object = new Object();

    /**
     * Set to true only inside a RogoApp.init success callback and never reset. connectService
     * queues callers while it is false.
     */
    private boolean isReadyInit = false;

    /**
     * Called straight from onRadioNwkReady with the network type and its readiness flag.
     */
    protected abstract void onNwkIoTReadyStatus(int deviceNwkType, boolean isReady);

    /**
     * Called from onNewExternalDevice after the device's MAC address is logged.
     */
    protected abstract void onNewRadioNwkUsbDevice(int deviceNwkType, String macAddr);

    /**
     * Called from onServiceReady after all handlers exist but before isServiceStarted is set and
     * queued connect callbacks are answered.
     */
    protected abstract void onRogoServiceConnected(RogoSmartAppService rogoSmartAppService);

    /**
     * The same instance is registered with RogoApp in initPlatform and with each new service in
     * startServiceInternal. Every fan-out loops over a snapshot copy, so a listener may register
     * or unregister during dispatch without breaking the loop, and listeners run outside the lock.
     */
    private RogoAppServiceCallback rogoAppServiceCallback = new RogoAppServiceCallback() {
        @Override
        public void onCloudConnectionReady(boolean isReady) {
            // Registered listeners are notified first, then the single service-level listener if
            // one is set.
            for (SmartSdkEventCallback smartSdkEventCallback : snapshot(eventCallbacks)) {
                smartSdkEventCallback.onCloudConnectionReady(isReady);
            }
            if (smartServiceEventCallback != null) {
                smartServiceEventCallback.onCloudConnectionReady(isReady);
            }
        }

        @Override
        public void onEvent(String desc, IoTEventNotify ioTEventNotify, boolean isAppEvent) {
            // The flag picks the callback: app-triggered events go to onEventAppAction, others to
            // onEvent. Both receive the notify object before the description, the reverse of this
            // method's parameter order.
            if (isAppEvent) {
                for (SmartSdkEventCallback smartSdkEventCallback : snapshot(eventCallbacks)) {
                    smartSdkEventCallback.onEventAppAction(ioTEventNotify, desc);
                }
                if (smartServiceEventCallback != null) {
                    smartServiceEventCallback.onEventAppAction(ioTEventNotify, desc);
                }
            } else {
                for (SmartSdkEventCallback smartSdkEventCallback : snapshot(eventCallbacks)) {
                    smartSdkEventCallback.onEvent(ioTEventNotify, desc);
                }
                if (smartServiceEventCallback != null) {
                    smartServiceEventCallback.onEvent(ioTEventNotify, desc);
                }
            }
        }

        @Override
        public void onEntityDataSynced(int entityType) {
            for (SmartSdkEventCallback smartSdkEventCallback : snapshot(eventCallbacks)) {
                smartSdkEventCallback.onEntityDataSynced(entityType);
            }
            if (smartServiceEventCallback != null) {
                smartServiceEventCallback.onEntityDataSynced(entityType);
            }
        }

        @Override
        public void onAllDataResyned() {
            for (SmartSdkEventCallback smartSdkEventCallback : snapshot(eventCallbacks)) {
                smartSdkEventCallback.onAllDataResyned();
            }
            if (smartServiceEventCallback != null) {
                smartServiceEventCallback.onAllDataResyned();
            }
        }


        @Override
        public void onDeviceStateUpdated(String devId) {
            // Device-state updates go to the device-state map and its service-level slot, not to
            // the event listeners.
            for (SmartSdkDeviceStateCallback smartSdkEventCallback : snapshot(deviceStateCallbacks)) {
                smartSdkEventCallback.onDeviceStateUpdated(devId);
            }
            if (smartSdkDeviceStateCallback != null) {
                smartSdkDeviceStateCallback.onDeviceStateUpdated(devId);
            }
        }

        @Override
        public void onEventAttrStateChange(String devId, int element, int[] values) {
            // The loop variable has the same name as the service-level field, so inside the loop
            // it refers to each registered listener. After the loop, the name again means the
            // field.
            for (SmartSdkDeviceStateCallback smartSdkDeviceStateCallback : snapshot(deviceStateCallbacks)) {
                smartSdkDeviceStateCallback.onEventAttrStateChange(devId, element, values);
            }
            if (smartSdkDeviceStateCallback != null) {
                smartSdkDeviceStateCallback.onEventAttrStateChange(devId, element, values);
            }
        }

        @Override
        public void onEventAttrStateControl(String devId, int element, int[] values) {
            for (SmartSdkDeviceStateCallback smartSdkDeviceStateCallback : snapshot(deviceStateCallbacks)) {
                smartSdkDeviceStateCallback.onEventAttrStateControl(devId, element, values);
            }
            if (smartSdkDeviceStateCallback != null) {
                smartSdkDeviceStateCallback.onEventAttrStateControl(devId, element, values);
            }
        }

        @Override
        public void onDeviceLogSensorUpdated(String id, int element, int attrType) {
            for (SmartSdkDeviceStateCallback smartSdkDeviceStateCallback : snapshot(deviceStateCallbacks)) {
                smartSdkDeviceStateCallback.onDeviceLogSensorUpdated(id, element, attrType);
            }
            if (smartSdkDeviceStateCallback != null) {
                smartSdkDeviceStateCallback.onDeviceLogSensorUpdated(id, element, attrType);
            }
        }

        @Override
        public void onLocalDeviceAuthenticated(String devId) {

        }


        @Override
        public void onRadioNwkReady(int nwkType, boolean isReady) {
            // The radio network status is not passed to any listener map; it goes only to the
            // subclass.
            onNwkIoTReadyStatus(nwkType, isReady);
        }

        @Override
        public void onNewExternalDevice(int nwkType, String externalDeviceMacAddr) {
            ILogR.D(TAG, "onNewExternalDevice:radioNwkType", nwkType, externalDeviceMacAddr);
            onNewRadioNwkUsbDevice(nwkType, externalDeviceMacAddr);
        }


        @Override
        public void onOtaEvent(String id, int evt, int message) {
            // evt: 0 success, 1 progress, 2 failure, 3 already updated
            if (evt == 0) {
                // Success is reported by device id alone; message carries no meaning for this
                // event.
                for (SmartSdkOTADeviceStateCallback smartSdkOTADeviceStateCallback : snapshot(otaDeviceCallbacks)) {
                    smartSdkOTADeviceStateCallback.onSuccess(id);
                }
                if (smartSdkOTADeviceCallback != null) {
                    smartSdkOTADeviceCallback.onSuccess(id);
                }
            }
            // The evt checks are separate ifs, but the values are distinct, so at most one branch
            // runs. An evt outside 0 to 3 notifies no one.
            if (evt == 1) {
                // Logs how many OTA listeners are registered before each progress update, with
                // message passed on as the progress value.
                ILogR.D(TAG, "STATUS_NOTIFY:ota progress ", otaDeviceCallbacks.values().size());
                for (SmartSdkOTADeviceStateCallback smartSdkOTADeviceStateCallback : snapshot(otaDeviceCallbacks)) {
                    smartSdkOTADeviceStateCallback.onOTAProgress(id, message);
                }
                if (smartSdkOTADeviceCallback != null) {
                    smartSdkOTADeviceCallback.onOTAProgress(id, message);
                }
            }
            // Both failure and already-updated end in onFailure, with message reused as the fail
            // code. Registered listeners get different text for evt 3, but the service-level
            // listener gets "OTA failure" in both cases.
            if (evt == 2 || evt == 3) {
                int failCode = message;
                for (SmartSdkOTADeviceStateCallback smartSdkOTADeviceStateCallback : snapshot(otaDeviceCallbacks)) {
                    smartSdkOTADeviceStateCallback.onFailure(id, failCode, evt == 3 ? "Device has been ota" : "OTA failure");
                }
                if (smartSdkOTADeviceCallback != null) {
                    smartSdkOTADeviceCallback.onFailure(id, failCode, "OTA failure");
                }
            }
        }

        // Each call rebuilds every handler over the current service instance. connectService
        // treats a non-null locationHandler as the sign that handlers exist, so they must be built
        // before the flag is set and the queue is drained.
        @Override
        public void onServiceReady() {
            ILogR.D(TAG, "onServiceReady");
            locationHandler = new LocationHandlerImpl(rogoSmartAppService);
            groupHandler = new GroupHandlerImpl(rogoSmartAppService);
            deviceHandler = new DeviceHandlerImpl(rogoSmartAppService);
            controlHandler = new ControlHandlerImpl(rogoSmartAppService);
            stateHandler = new StateHandlerImpl(rogoSmartAppService);
            smartFeatureHandler = new SmartFeatureHandlerImpl(rogoSmartAppService);
            configIpCameraHandler = new ConfigIpCameraHandlerImpl(rogoSmartAppService);
            thirdPartyHandler = new ThirdPartyHandlerImpl(rogoSmartAppService);
            onRogoServiceConnected(rogoSmartAppService);
            isServiceStarted = true;
            // Queued connect callbacks are answered only after the handlers and the subclass hook
            // are in place.
            returnConnectServiceStatus();
        }

        @Override
        public void onAuthenRequest(String clientId, String mobile) {
            // connectService resets this listener to null, so an auth request that arrives before
            // a new listener is registered is dropped.
            if (smartSdkAuthenRequestListener != null) {
                smartSdkAuthenRequestListener.onAuthenRequest(clientId, mobile);
            }
        }

    };

    /**
     * Null until startServiceInternal runs, and replaced on each start. Every public method that
     * uses it checks for null first.
     */
    private RogoSmartAppService rogoSmartAppService;
    /**
     * Answers each queued connect callback with the auth state at this moment. Clearing the queue
     * afterward means each callback is answered once.
     */
    private void returnConnectServiceStatus() {
        for (SmartSdkConnectCallback smartSdkConnectCallback : smartSdkConnectCallbacks) {
            smartSdkConnectCallback.onConnected(IoTAuthHandler.instance().isAuthenticated());
        }
        smartSdkConnectCallbacks.clear();
    }

    @Override
    public IoTProductModel getProductModel(String productModelId) {
        // Looks up the stored product model whose modelId column matches the given id and returns
        // it as the SDK entity type.
        return RogoApp.dao().getItem(RogoProductModel.class, IoTProductModel.class, "modelId", productModelId);
    }

    @Override
    public Collection<IoTProductModel> getAllProduct() {
        return RogoApp.dao().getAll(RogoProductModel.class, IoTProductModel.class);
    }

    @Override
    public void setAppLocation(String locationId) {
        // Before the service exists the location is silently not stored, and getAppLocation
        // returns null.
        if (rogoSmartAppService != null) {
            rogoSmartAppService.setAppLocation(locationId);
        }
    }

    @Override
    public String getAppLocation() {
        if (rogoSmartAppService != null)
            return rogoSmartAppService.getAppLocation();
        return null;
    }

    /**
     * This and the other handler fields stay null until onServiceReady. Their accessors return
     * null before then.
     */
    private LocationHandler locationHandler;

    @Override
    public LocationHandler locationHandler() {
        return locationHandler;
    }

    private GroupHandler groupHandler;

    @Override
    public GroupHandler groupHandler() {
        return groupHandler;
    }

    private DeviceHandler deviceHandler;

    @Override
    public DeviceHandler deviceHandler() {
        return deviceHandler;
    }

    private ControlHandler controlHandler;

    @Override
    public ControlHandler controlHandler() {
        return controlHandler;
    }

    private StateHandler stateHandler;

    @Override
    public StateHandler stateHandler() {
        return stateHandler;
    }


    private ConfigIpCameraHandler configIpCameraHandler;

    @Override
    public ConfigIpCameraHandler ipCameraHandler() {
        return configIpCameraHandler;
    }

    private SmartFeatureHandler smartFeatureHandler;

    @Override
    public SmartFeatureHandler smartFeatureHandler() {
        return smartFeatureHandler;
    }

    private ThirdPartyHandler thirdPartyHandler;

    @Override
    public ThirdPartyHandler thirdPartyHandler() {
        return thirdPartyHandler;
    }

    /**
     * Chooses the server in priority order. isForceProduction wins; otherwise isForceStagingSvr
     * selects staging; otherwise production is used. For example, if both flags are true the
     * result is production, and if both are false it is also production.
     */
    private void initPlatform() {
        if (SmartSdk.isForceProduction) {
            SmartSdk.isProductionVersion = true;
        }else{
            if (SmartSdk.isForceStagingSvr) {
                SmartSdk.isProductionVersion = false;
            } else {
                SmartSdk.isProductionVersion = true;
            }
        }
        if (SmartSdk.isProductionVersion) {
            CloudUrl.OPEN_API_ROOT_URL = "https://openapi.vendor.example/api/v1/";
        } else {
            CloudUrl.OPEN_API_ROOT_URL = "https://staging.openapi.vendor.example/api/v1/";
        }
        // Log printing is switched on in both modes.
        ILogR.setEnablePrint(true);
        ILogR.D(TAG,"init openapi url to platform success for production", SmartSdk.isProductionVersion);
        AppPref.init();
        // The callback is registered here, before RogoApp.init, so the app can report events
        // before any service object exists.
        RogoApp.setRogoAppServiceCallback(rogoAppServiceCallback);
    }

    @Override
    public void initV2() throws Exception {
        initPlatform();
        System.out.println(TAG + " initV2:requireStartService1:");
        String currentPartnerId = AppPref.getPartnerId();
        // A missing partner id becomes an empty string, so the key lookup and the error text never
        // receive null.
        if (currentPartnerId == null) {
            currentPartnerId = "";
        }
        // This overload always installs the default auth and clears the upgrade flag, so
        // bindService never attempts a login upgrade from here.
        IoTAuthHandler.setInstance(RogoDefaultAuth.getInstance());
        AppPref.setNeedUpgradeAuth(false);
        // A key is seeded from the partner id only when none is stored and a user is already
        // signed in. An unsigned app with no key continues without one.
        if (!AppPref.isAppKeyNotNull() && IoTAuthHandler.instance().isAuthenticated()){
            if (!AppPref.initDefaultAppKeyByParnerId(currentPartnerId)) {
                throw new Exception("can not hardcode appKey&appSecretKey from this partnerId " + currentPartnerId);
            }
            ILogR.D(TAG,"hard code take appKey & appSecretKey to : " + currentPartnerId);
        }
        // Initialization finishes asynchronously. isReadyInit and bindService are reached only
        // through onSuccess.
        RogoApp.init(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                System.out.println(TAG + " RogoApp.init 1 : onSuccess");
                isReadyInit = true;
                bindService();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                ILogR.D(TAG,"RogoApp.init Failure 1", errorCode, message);
            }
        });
    }

    @Override
    public void initV2(String initAppKey, String initAppSecretKey) throws Exception {
        if (initAppKey != null && initAppSecretKey != null) {
            initPlatform();
            System.out.println(TAG + " initV2:requireStartService2:");
            // A false result from storing the keys aborts initialization with an exception before
            // RogoApp.init is called.
            if (AppPref.updateAppKey(initAppKey, initAppSecretKey)) {
                // An existing signed-in session is kept, and the upgrade flag is set so that
                // bindService exchanges it for a login under the new key. Otherwise the default
                // auth is installed and no upgrade is needed.
                if (IoTAuthHandler.instance() != null && IoTAuthHandler.instance().isAuthenticated()) {
                    AppPref.setNeedUpgradeAuth(true);
                } else {
                    IoTAuthHandler.setInstance(RogoDefaultAuth.getInstance());
                    AppPref.setNeedUpgradeAuth(false);
                }
                RogoApp.init(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        System.out.println(TAG + " RogoApp.init 2 : onSuccess");
                        isReadyInit = true;
                        bindService();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        System.out.println(TAG + " RogoApp.init : Failure 2 " + message);
                    }
                });
            } else {
                throw new Exception("can not init with appKey & appSecretKey");
            }
        }
    }

    /**
     * Set to true in onServiceStarted and onServiceReady, and to false on disconnect or destroy.
     */
    private boolean isServiceStarted = false;

    @Override
    public void connectService(SmartSdkConnectCallback smartSdkConnectCallback) {
        ILogR.D(TAG, "connectService", isReadyInit, isServiceStarted);
        smartSdkAuthenRequestListener = null;
        synchronized (object) {
            eventCallbacks.clear();
            deviceStateCallbacks.clear();
        }
        // A connect callback is answered at once only when RogoApp.init has succeeded, the
        // service has started and its handlers are built. Otherwise it waits in the queue until
        // onServiceReady drains it. If init fails, it stays queued, because isReadyInit is never set.
        if (isReadyInit) {
            if (isServiceStarted && locationHandler != null) {
                // The auth state is read once and given to the new callback and to every queued
                // callback, so all of them see the same value.
                boolean isAuthenication = IoTAuthHandler.instance().isAuthenticated();
                smartSdkConnectCallback.onConnected(isAuthenication);
                for (SmartSdkConnectCallback queue : smartSdkConnectCallbacks) {
                    queue.onConnected(isAuthenication);
                }
                smartSdkConnectCallbacks.clear();
                // Runs only on the ready path, after callers are answered.
                rogoSmartAppService.checkKeepMqttConnection();
            } else {
                smartSdkConnectCallbacks.add(smartSdkConnectCallback);
            }
        } else {
            smartSdkConnectCallbacks.add(smartSdkConnectCallback);
        }
    }

    /**
     * Stores a "service_start" preference, then runs the auth upgrade check. The status it reports
     * is not inspected, so the next steps run after either outcome.
     */
    private void bindService() {
        AppPref.instance().setBoolean("service_start", true);
        checkAuthenIsNeedUpgrade(status -> {
            if (AppPref.isNeedSyncAppBaseInfo()) {
                ILogR.D(TAG, "bindService:isNeedSyncAppBaseInfo");
                // When base info must be synced first, the service starts only if the sync
                // succeeds. A failed sync leaves it unstarted here.
                AppPref.syncAppBaseInfo(success -> {
                    if (success) {
                        startServiceInternal();
                    }
                });
            } else {
                startServiceInternal();
            }
        });
    }

    private void startServiceInternal() {
        // The API root is read from preferences at this point, after any base info sync has run.
        CloudUrl.ROOTURL = AppPref.getApiEndpointUrl();
        rogoSmartAppService = new RogoSmartAppService();
        // The callback is attached before the platform starts the service, so onServiceReady and
        // later events reach this class.
        rogoSmartAppService.setRogoAppServiceCallback(rogoAppServiceCallback);
        IoTPlatform.startServiceApp(new IoTPlatform.IoTServiceAppCallback() {
            public void onServiceStarted() {
                System.out.println(TAG + " startAppService:onServiceStarted");
                isServiceStarted = true;
                // The service object's run is called only once the platform confirms the start;
                // destroy calls stop on the same object.
                rogoSmartAppService.run();
            }

            public void onServiceDisconnected() {
                System.out.println(TAG + " startAppService:onServiceDisconnected");
                // A disconnect only clears the flag; the service object and its handlers remain.
                isServiceStarted = false;
            }

            public void onServiceDestroyed() {
                System.out.println(TAG + " startAppService:onServiceDestroyed");
                isServiceStarted = false;
                rogoSmartAppService.stop();
            }
        });
    }

    /**
     * Upgrades the login in four steps: fetch the current access token, exchange it with the app
     * key and secret for a share login token, sign a new default auth in with that token, then
     * install it. Any failed step reports false and leaves the upgrade flag set.
     */
    private void checkAuthenIsNeedUpgrade(SuccessStatus successStatus) {
        if (AppPref.isNeedUpgradeAuth()) {
            ILogR.D(TAG, "need upgrade auth");
            IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
                @Override
                public void onAccessToken(String apiKey, String accessToken) {
                    new ApiGetShareLoginToken() {
                        @Override
                        protected void onLoginToken(String token) {
                            RogoDefaultAuth rogoDefaultAuth = new RogoDefaultAuth();
                            rogoDefaultAuth.initIfNeeded();
                            rogoDefaultAuth.signIn(token, new AuthRequestCallback() {
                                @Override
                                public void onSuccess() {
                                    // The new auth is installed and the flag cleared before
                                    // reporting, so startServiceInternal runs with the upgraded
                                    // login.
                                    IoTAuthHandler.setInstance(rogoDefaultAuth);
                                    AppPref.setNeedUpgradeAuth(false);
                                    successStatus.onStatus(true);
                                    ILogR.D(TAG, "upgrade to new auth success ");
                                }

                                @Override
                                public void onFailure(int errorCode, String message) {
                                    ILogR.E(TAG, "get share login token failure: " + errorCode + " " + message);
                                    successStatus.onStatus(false);
                                }
                            });
                        }

                        @Override
                        protected void onError(int errorCode, String message) {
                            ILogR.E(TAG, "upgradeAuth.onError: " + errorCode + " " + message);
                            successStatus.onStatus(false);
                        }
                    }.onTokenForRequestApi(
                            apiKey,
                            AppPref.getAppKey(),
                            AppPref.getAppSecretKey(),
                            accessToken,
                            null,
                            null,
                            null);
                }

                @Override
                public void onGetTokenFailure(int errorCode, String message) {
                    ILogR.E(TAG, "get access token failure: " + errorCode + " " + message);
                    successStatus.onStatus(false);
                }
            });
        } else {
            ILogR.D(TAG, "no need upgrade auth");
            successStatus.onStatus(true);
        }
    }


    @Override
    public IoTDescAttribute getAttributeDesc(int attrType) {
        // Looks up the attribute description whose attribute column equals attrType and casts it
        // to the SDK type.
        return ((IoTDescAttribute) RogoApp.dao().getItem(RogoDescAttribute.class, "attribute", attrType));
    }

    /**
     * Column names matched in order against the label id and the current SmartSdk.language in
     * getLabel.
     */
    private final static String[] daoLabel = new String[]{"labelId", "locate"};

    @Override
    public String getLabel(String labelId) {
        RogoDescLabel rogoLabelResource = RogoApp.dao().getItem(RogoDescLabel.class, daoLabel, labelId, SmartSdk.language);
        // A label missing for the current language yields an empty string, not null.
        return rogoLabelResource != null ? rogoLabelResource.getText() : "";
    }

    @Override
    public IJSONUtil getJsonUtil() {
        // Returns a fresh utility object on each call.
        return new JsonUtils();
    }

    @Override
    public String getAppPrefData(String key) {
        // Keys are prefixed so SDK data lives in its own namespace; for example, key "home" is
        // read from "AppPref_home". setAppPrefData uses the same prefix.
        return AppPref.instance().getString("AppPref_" + key);
    }

    @Override
    public void setAppPrefData(String key, String json) {
        AppPref.instance().setString("AppPref_" + key, json);
    }

    @Override
    public void resyncListModel(SuccessStatusCallback successStatusCallback) {
        // Without a started service the caller fails at once with code -1, and no request is sent.
        if (rogoSmartAppService == null) {
            successStatusCallback.onFailure(-1, "service is not ready");
            return;
        }
        rogoSmartAppService.getCloudSyncApi().resyncListModel(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                // On success, the model check state in RogoApp is cleared before the caller is
                // told; failures are passed on unchanged.
                RogoApp.clearModelCheck();
                successStatusCallback.onSuccess();
            }

            @Override
            public void onFailure(int errorCode, String errorStatus) {
                successStatusCallback.onFailure(errorCode, errorStatus);
            }
        });
    }


    /**
     * Listeners are keyed by their getId() value, so registering a second listener with the same
     * id replaces the first.
     */
    private final HashMap<String, SmartSdkEventCallback> eventCallbacks = new HashMap<>();
    private final HashMap<String, SmartSdkDeviceStateCallback> deviceStateCallbacks = new HashMap<>();
    /**
     * Queue of connect callbacks waiting for the service. It may hold duplicates and is emptied
     * each time it is answered.
     */
    private final ArrayList<SmartSdkConnectCallback> smartSdkConnectCallbacks = new ArrayList<>();
    private final HashMap<String, SmartSdkOTADeviceStateCallback> otaDeviceCallbacks = new HashMap<>();

    /**
     * Copies the values under the shared lock so dispatch loops can iterate without holding it.
     */
    private <T> ArrayList<T> snapshot(HashMap<String, T> callbacks) {
        synchronized (object) {
            return new ArrayList<>(callbacks.values());
        }
    }


    private SmartSdkAuthenRequestListener smartSdkAuthenRequestListener;

    @Override
    public void registerEventCallback(SmartSdkEventCallback eventCallback) {
        // Registration is ignored while no user is authenticated; only this method logs the
        // refusal, while the device-state and OTA variants ignore it silently.
        if (IoTAuthHandler.instance().isAuthenticated()) {
            synchronized (object) {
                eventCallbacks.put(eventCallback.getId(), eventCallback);
            }
        } else {
            ILogR.D(TAG, "registerEventCallback failure by not authenticated");
        }
    }

    @Override
    public void registerDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        if (IoTAuthHandler.instance().isAuthenticated()) {
            synchronized (object) {
                deviceStateCallbacks.put(deviceStateCallback.getId(), deviceStateCallback);
            }
        }
    }

    @Override
    public void registerAuthenRequestListener(SmartSdkAuthenRequestListener smartSdkAuthenRequestListener) {
        // Not gated by authentication. A new listener replaces the old one, and connectService
        // resets it to null.
        this.smartSdkAuthenRequestListener = smartSdkAuthenRequestListener;
    }

    @Override
    public void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otadeviceCallback) {
        if (IoTAuthHandler.instance().isAuthenticated()) {
            synchronized (object) {
                otaDeviceCallbacks.put(otadeviceCallback.getId(), otadeviceCallback);
            }
        }
    }

    /**
     * One optional service-level listener per kind, each notified after the registered map
     * listeners. Setters replace the value, and connectService does not clear these.
     */
    SmartSdkEventCallback smartServiceEventCallback;
    SmartSdkDeviceStateCallback smartSdkDeviceStateCallback;
    SmartSdkOTADeviceStateCallback smartSdkOTADeviceCallback;

    @Override
    public void setServiceEventCallback(SmartSdkEventCallback eventCallback) {
        ILogR.D(TAG, "setServiceEventCallback");
        smartServiceEventCallback = eventCallback;
    }

    @Override
    public void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        smartSdkDeviceStateCallback = deviceStateCallback;
    }

    @Override
    public void setServiceOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otadeviceCallback) {
        smartSdkOTADeviceCallback = otadeviceCallback;
    }


    @Override
    public void unregisterEventCallback(SmartSdkEventCallback eventCallback) {
        // A null argument is ignored, and removing an id that is not registered changes nothing.
        if (eventCallback != null) {
            synchronized (object) {
                eventCallbacks.remove(eventCallback.getId());
            }
        }
    }

    @Override
    public void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallbak) {
        if (deviceStateCallbak != null) {
            synchronized (object) {
                deviceStateCallbacks.remove(deviceStateCallbak.getId());
            }
        }
    }

    @Override
    public void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otaDeviceCallbak) {
        if (otaDeviceCallbak != null) {
            synchronized (object) {
                otaDeviceCallbacks.remove(otaDeviceCallbak.getId());
            }
        }
    }

    @Override
    public boolean isMqttAvailable() {
        // True only once a service exists and reports MQTT ready. isControlAvailable applies the
        // same test.
        return rogoSmartAppService != null && rogoSmartAppService.isMqttReady();
    }

    @Override
    public boolean isControlAvailable() {
        return rogoSmartAppService != null && rogoSmartAppService.isMqttReady();
    }

    /**
     * Gives subclasses the current service instance, which is null before startServiceInternal
     * runs.
     */
    protected RogoSmartAppService getRogoSmartAppService() {
        return rogoSmartAppService;
    }


    /**
     * Fixed endpoint strings for subclasses; they do not depend on the production or staging
     * choice.
     */
    protected static String getUrlRequestOtpFpt() {
        return "https://partner.vendor.example/api/v1/client/get-otp";
    }

    protected static String getUrlVerifyOtpFpt() {
        return "https://partner.vendor.example/api/v1/client/verify-otp";
    }

    protected static String getUrlUpdatePwdFpt() {
        // Contains a %s placeholder, so callers must format it with the key value before use.
        return "https://partner.vendor.example/api/v1/client/update-pwd?key=%s";
    }

    protected static String getShairingUserVerifyId() {
        // Constant identifier string returned to subclasses unchanged.
        return "IDSUSR";
    }
}
