/*
 * Handles the account side of the app service: sign-in by login token or by credentials, password
 * update or account verification, creating and redeeming sharing codes, start-up, supplying tokens
 * for API requests, disabling the account and signing out. Every sign-in path first passes through
 * IoTAuthHandler and then through initAfterSignIn, which syncs app info, user extra data and all
 * cloud data before the caller is told of success; only after that are MQTT and the local network
 * started. Two fields are shared across these flows: serviceState, which records whether a
 * signed-in session with loaded data exists, and loadServiceCompleted, which
 * isLoadServiceCompleted reports.
 */
package rogo.iot.module.rogocoreimpl.service;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.api.cloudcfg.ApiAddCloudCfg;
import rogo.iot.module.rogocoreimpl.api.openapi.ApiCloudCfgGet;
import rogo.iot.module.rogocoreimpl.api.user.ApiGetShareLoginToken;
import rogo.iot.module.rogocoreimpl.api.user.ApiUserSetMode;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.callback.ApiRequestCallback;
import rogo.iot.module.rogocoreimpl.app.utils.HostDeviceUtil;
import rogo.iot.module.rogocoreimpl.cloudsync.CloudSyncApi;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoAppInfo;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.message.RequestFrom;

public class RogoSmartAppService extends RogoSmartManagerDeviceNewAppService {

    /**
     * Log tag passed to every ILogR.D call in this class that gives a tag.
     */
    private final String TAG = "RogoSmartService";


    //region ShairingUser
    public void createSharingUserCodeConfigDevice(final String verifyId, String deviceName, String groupId, RequestCallback<String> requestCallback) {
        // Builds a sharing code that also carries device setup data: a share login token is
        // fetched first, and only when it arrives is the config built and stored with
        // ApiAddCloudCfg, whose returned code goes to the caller unchanged. Unlike
        // createSharingUserCode, this adds fromId, the optional deviceLabel and deviceGroupId, and
        // a 100-second expiry. signinWithShairingCode reads these same keys back and hands the
        // label and group to checkLoadIoTDevice.
        getCloudSyncApi().callApi(new ApiGetShareLoginToken() {
            @Override
            protected void onLoginToken(String loginToken) {
                // The location is read when the token arrives, not when the method is called, so
                // the code points at whatever location is current at that moment.
                final String locationId = getAppLocationIdInternal();
                try {
                    JSONObject jsonCmdShairingUser = new JSONObject();
                    // The enum ordinal is sent, not its name, so reordering the RequestFrom
                    // constants changes the number the server receives.
                    jsonCmdShairingUser.put("from", RequestFrom.App.ordinal());
                    jsonCmdShairingUser.put("fromId", getAppIdHex());
                    jsonCmdShairingUser.put("rogoApiKey", "default");
                    jsonCmdShairingUser.put("token", loginToken);
                    jsonCmdShairingUser.put("locationId", locationId);


                    jsonCmdShairingUser.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());

                    // With org.json, putting a null value removes the key, so a missing pref
                    // leaves appKey, appSecretKey or partnerId absent from the config.
                    // signinWithShairingCode tests these keys with has() to choose how to restore
                    // app keys.
                    jsonCmdShairingUser.put("appKey", AppPref.instance().getString("app_key", null));
                    jsonCmdShairingUser.put("appSecretKey", AppPref.instance().getString("app_key_secret", null));

                    jsonCmdShairingUser.put("partnerId", AppPref.instance().getString("app_partner_id", null));
                    // The label and group are optional and only written when given; the reader
                    // checks for them with has() before reading.
                    if (deviceName != null)
                        jsonCmdShairingUser.put("deviceLabel", deviceName);
                    if (groupId != null)
                        jsonCmdShairingUser.put("deviceGroupId", groupId);
                    // The share config is nested under "config", next to the verification id and
                    // expiry that the cloud config entry needs.
                    JSONObject jsonObjectConfig=new JSONObject();
                    jsonObjectConfig.put("config", jsonCmdShairingUser);
                    jsonObjectConfig.put("verifyId", verifyId);
                    jsonObjectConfig.put("expireIn", 100);
                    callApi(new ApiAddCloudCfg(jsonObjectConfig.toString()) {
                        @Override
                        protected void onItemResponse(String code) {
                            requestCallback.onSuccess(code);
                        }

                        @Override
                        protected void onError(int code, String errorMsg) {
                            requestCallback.onFailure(code, errorMsg);
                        }
                    });
                } catch (Exception e) {

                }


            }

            @Override
            protected void onError(int code, String errorMsg) {
                // Failure to get the share login token is passed on with the same code and
                // message; no config is stored in that case.
                requestCallback.onFailure(code, errorMsg);
            }
        });


    }


    /**
     * Creates a plain sharing code for the current location with a 60-second expiry: a share login
     * token is fetched, the config with token, location and app keys is stored through
     * ApiAddCloudCfg, and the returned id is upper-cased before reaching the caller. Failures of
     * either request pass their code and message through unchanged.
     */
    public void createSharingUserCode(final String shairingUserVerifyId, final RequestCallback<String> requestCallback) {
        getCloudSyncApi().callApi(new ApiGetShareLoginToken() {
            @Override
            protected void onLoginToken(String loginToken) {
                final String locationId = getAppLocationIdInternal();
                try {
                    JSONObject jsonCmdShairingUser = new JSONObject();
                    jsonCmdShairingUser.put("from", RequestFrom.App.ordinal());
                    jsonCmdShairingUser.put("rogoApiKey", "default");
                    jsonCmdShairingUser.put("token", loginToken);
                    jsonCmdShairingUser.put("locationId", locationId);

                    jsonCmdShairingUser.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());

                    jsonCmdShairingUser.put("appKey", AppPref.instance().getString("app_key", null));


                    jsonCmdShairingUser.put("appKey", AppPref.instance().getString("app_key", null));
                    jsonCmdShairingUser.put("appSecretKey", AppPref.instance().getString("app_key_secret", null));

                    jsonCmdShairingUser.put("partnerId", AppPref.instance().getString("app_partner_id", null));

                    JSONObject jsonObjectConfig=new JSONObject();
                    jsonObjectConfig.put("config", jsonCmdShairingUser);
                    jsonObjectConfig.put("verifyId", shairingUserVerifyId);
                    jsonObjectConfig.put("expireIn", 60);

                    getCloudSyncApi().callApi(new ApiAddCloudCfg(jsonObjectConfig.toString()) {
                        @Override
                        protected void onItemResponse(final String id) {
                            // Upper-casing pairs with the lower-casing in signinWithShairingCode:
                            // an id "ab12cd" is shown as "AB12CD", and a user typing either form
                            // ends up looking up "ab12cd".
                            final String codeSetup = id.toUpperCase();
                            requestCallback.onSuccess(codeSetup);
                        }

                        @Override
                        protected void onError(int code, String errorMsg) {
                            requestCallback.onFailure(code, errorMsg);
                        }
                    });
                } catch (Exception e) {

                }


            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestCallback.onFailure(code, errorMsg);
            }
        });


    }
    //endregion


    public void signIn(final String loginToken, final AuthRequestCallback successCallback) {
        // Signs in with a login token and treats the session as ready only once initAfterSignIn
        // has synced all data. Failures of either the auth step or the sync step reach the caller
        // with their own code and message.
        IoTAuthHandler.instance().signIn(loginToken, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                // after login, sync data with the server, then connect MQTT to receive events and look for the location's hubs on the LAN
                initAfterSignIn(new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isNeedSyncAllFromServer) {
                        // Marked complete before MQTT and the local network start, and the
                        // caller's success comes last, after both have been started.
                        loadServiceCompleted = true;
                        connectMqtt();
                        startLocalNwk();
                        successCallback.onSuccess();
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        successCallback.onFailure(errorCode, msg);
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                successCallback.onFailure(code, msg);
            }
        });
    }

    public void signIn(final String userName, final String email, final String phone, final String pwd, final AuthRequestCallback successCallback) {
        // Same flow as the token variant, but authenticates with user name, email, phone and
        // password; any of the three identifiers is passed through as given.
        IoTAuthHandler.instance().signIn(userName, email, phone, pwd, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                // after login, sync data with the server, then connect MQTT to receive events and look for the location's hubs on the LAN
                initAfterSignIn(new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isNeedSyncAllFromServer) {
                        loadServiceCompleted = true;
                        connectMqtt();
                        startLocalNwk();
                        successCallback.onSuccess();
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        successCallback.onFailure(errorCode, msg);
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                successCallback.onFailure(code, msg);
            }
        });
    }

    public void updatePasswordOrVerifyAccount(String otpCode, String newPwd, final AuthRequestCallback successCallback) {
        // After a successful password update or verification, data is synced and the service
        // marked loaded, but unlike the sign-in methods neither MQTT nor the local network is
        // started here.
        IoTAuthHandler.instance().updatePasswordOrVerifyAccount(otpCode, newPwd, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                // after login, sync data with the server
                initAfterSignIn(new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isNeedSyncAllFromServer) {
                        loadServiceCompleted = true;
                        successCallback.onSuccess();
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        successCallback.onFailure(errorCode, msg);
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                successCallback.onFailure(code, msg);
            }
        });
    }
    /**
     * Redeems a sharing code: fetches the stored config for code and verifyId, restores app keys
     * from it, syncs app base info, signs in with the shared token, gets an access token, syncs
     * app-in-use info with that token, runs initAfterSignIn, switches to the shared location, and
     * finally registers the host device if there is one. Each step starts only from the previous
     * step's success, and the caller hears success only after checkLoadIoTDevice succeeds.
     */
    public void signinWithShairingCode(String code, String verifyId, final AuthRequestCallback authRequestCallback) {
        // Codes are shown upper-cased by createSharingUserCode, so the code is lower-cased before
        // lookup so that either case works.
        code = code.toLowerCase();
        ILogR.D(TAG, "signInWithSharingUserCode ", Thread.currentThread().getName());
        // Kept final so the nested callbacks can pass it to checkLoadIoTDevice, where it is stored
        // as the device description.
        final String finalCode = code;
        new ApiCloudCfgGet(code, verifyId) {
            @Override
            protected void onResult(String result) {

                try {
                    ILogR.D(TAG, "signInWithSharingUserCode");
                    JSONObject jsonResult = new JSONObject(result);
                    // getJSONObject and getString throw when config, locationId or token is
                    // missing; that exception lands in the catch below and fails with -1 and its
                    // message.
                    final JSONObject config = jsonResult.getJSONObject("config");
                    final String locationId = config.getString("locationId");
                    final String token = config.getString("token");

                    // Choosing how to restore app keys: when the config carries appSecretKey, both
                    // appKey and appSecretKey are taken from it; otherwise when it carries
                    // partnerId, default keys for that partner are loaded and a false result fails
                    // with -1; when it carries neither, the keys already in AppPref are kept.
                    if (config.has("appSecretKey")) {
                        ILogR.D(TAG, "signInWithSharingUserCode", 11);
                        AppPref.updateAppKey(config.getString("appKey"), config.getString("appSecretKey"));
                    } else if (config.has("partnerId")) {
                        if (!AppPref.initDefaultAppKeyByParnerId(config.getString("partnerId"))) {
                            authRequestCallback.onFailure(-1, "appKey & AppSecret not found 1");
                            return;
                        } else {
                            ILogR.D(TAG, "signInWithSharingUserCode", 12);
                        }
                    }

                    // Base info must sync before signing in with the shared token; a false result
                    // fails with -1 and no sign-in is tried.
                    AppPref.syncAppBaseInfo(success -> {
                        if (success) {
                            IoTAuthHandler.instance().signIn(token, new AuthRequestCallback() {
                                @Override
                                public void onSuccess() {
                                    // Passes null where onGetTokenForApiRequest passes
                                    // getIdRefreshToken(), right after signIn has stored the new
                                    // session.
                                    IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
                                        @Override
                                        public void onAccessToken(String rogoApiKey, String token) {
                                            // This sync uses the freshly obtained access token;
                                            // initAfterSignIn then syncs app-in-use info again
                                            // with its own call.
                                            AppPref.syncAppInUseInfo(token, new RequestCallback<RogoAppInfo>() {
                                                @Override
                                                public void onSuccess(final RogoAppInfo rogoAppInfo) {
                                                    initAfterSignIn(new RequestCallback<Boolean>() {
                                                        @Override
                                                        public void onSuccess(Boolean isNeedSyncFromServer) {
                                                            // The initAfterSignIn in this class reports true on
                                                            // each success, so this branch is the one it
                                                            // reaches; a false result fails with -1 and an empty
                                                            // message.
                                                            if (isNeedSyncFromServer) {
                                                                ILogR.D("signInWithSharingCodeUser initAfterSignIn success ");
                                                                // The shared location becomes the app location
                                                                // before MQTT and the local network are started.
                                                                setAppLocation(locationId);
                                                                connectMqtt();
                                                                startLocalNwk();

                                                                // Label and group are optional in the config; if
                                                                // reading them throws, they stay null and the device
                                                                // keeps or gets default values in
                                                                // checkLoadIoTDevice.
                                                                String deviceName = null, groupId = null;
                                                                try {
                                                                    if (config.has("deviceLabel")) {
                                                                        deviceName = config.getString("deviceLabel");
                                                                    }
                                                                    if (config.has("deviceGroupId")) {
                                                                        groupId = config.getString("deviceGroupId");
                                                                    }
                                                                } catch (Exception e1) {
                                                                }

                                                                // Sign-in counts as successful only when host-device
                                                                // registration, if any, also succeeds; on failure
                                                                // checkLoadIoTDevice has already signed out.
                                                                checkLoadIoTDevice(finalCode, deviceName, groupId, locationId, new SuccessStatusCallback() {
                                                                    @Override
                                                                    public void onSuccess() {
                                                                        authRequestCallback.onSuccess();
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int errorCode, String message) {
                                                                        authRequestCallback.onFailure(errorCode, message);
                                                                    }
                                                                });
                                                            } else {
                                                                authRequestCallback.onFailure(-1, "");
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int errorCode, String msg) {
                                                            authRequestCallback.onFailure(errorCode, msg);
                                                        }
                                                    });


                                                }

                                                @Override
                                                public void onFailure(int errorCode, String msg) {
                                                    ILogR.D("signInWithSharingCodeUser initAfterSignIn failure", errorCode, msg);
                                                    // Failures after signIn succeeded, in this step, the
                                                    // token step and the sign-in step itself, clear all
                                                    // prefs so the app keys restored from the code are
                                                    // not kept.
                                                    AppPref.instance().clearPref();
                                                    authRequestCallback.onFailure(errorCode, msg);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onGetTokenFailure(int errorCode, String message) {
                                            AppPref.instance().clearPref();
                                            authRequestCallback.onFailure(errorCode, message);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, String msg) {
                                    AppPref.instance().clearPref();
                                    authRequestCallback.onFailure(code, msg);
                                }
                            });
                        } else {
                            authRequestCallback.onFailure(-1, "can not sync app base info");
                        }
                    });


                } catch (Exception e) {
                    ILogR.D("signInWithSharingCodeUser signin error", e.getMessage());
                    authRequestCallback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                // Failure to fetch the config, such as an unknown or expired code, is passed on
                // with the server's code and message.
                ILogR.D("signInWithSharingCodeUser ApiGetCloudCfg", code, errorMsg);
                authRequestCallback.onFailure(code, errorMsg);
            }
        };
    }


    /**
     * 0 at start and after initAfterSignIn fails, 1 once an authenticated session has its data
     * loaded, 2 when unauthenticated at start or after signOutInternal; read through
     * getServiceStateInternal.
     */
    private int serviceState = 0;

    @Override
    protected void onStartService() {
        ILogR.D(TAG, "onStartServiceWithCloudVersion");
        if (IoTAuthHandler.instance().isAuthenticated()) {
            IoTPlatform.logTracking("app:startService:authenticated");
            ILogR.D(TAG, "isAuthenticated true");
            serviceState = 1;
            RogoApp.loadCaching();
            TimeUtil.UTC = getCloudSyncApi().getUserUtc();
            ILogR.D(TAG, "mUserExtra.getUtc()", getCloudSyncApi().getUserUtc());
            getCloudSyncApi().checkSync(new CloudSyncApi.CheckSyncListener() {
                @Override
                public void onCheckSyncCompleted(boolean isNeedSyncDataFromCloud) {
                    ILogR.D(TAG, "onCheckSyncCompleted from boot service and isNeedSyncDataFromCloud", isNeedSyncDataFromCloud);
                    subcribeNotificationIfNeed();
                    connectMqtt();
                    getRogoAppServiceCallback().onAllDataResyned();
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    ILogR.D(TAG, "checkSync failure", errorCode, message);
                    // A failed check is treated as a completed one that needs no cloud data, so
                    // notifications, MQTT and the resync callback still run after errors.
                    onCheckSyncCompleted(false);
                }
            }, true, false);
            loadServiceCompleted = true;
            startLocalDevice(true);
            startLocalNwk();

        } else {
            IoTPlatform.logTracking("app:startService:unauthenticated");
            serviceState = 2;
            // Without a session the local device starts with false and no MQTT, network or sync is
            // begun.
            startLocalDevice(false);
        }
        getRogoAppServiceCallback().onServiceReady();


    }

    /**
     * The notification handler is optional; when present, the user id is the topic subscribed to.
     */
    private void subcribeNotificationIfNeed() {
        if (SmartSdk.notificationHandler() != null) {
            SmartSdk.notificationHandler().subcribeTopic(getCloudSyncApi().getUserId());
        }
    }

    public int getServiceStateInternal() {
        return serviceState;
    }

    /**
     * Set true by every successful sign-in, start with a session, and host-device registration.
     */
    private boolean loadServiceCompleted = false;
    private boolean allowDiscoveryCfgDevice;
    private LocalDevHandler localDevHandler;

    /**
     * Decides whether the app runs on a host device and registers it for the location. With no
     * host device, or one with no MAC, it succeeds at once; otherwise a stored device with that
     * MAC in the same location is updated, and any other case adds a new device built from the
     * host's spec info. Either cloud failure is reported and then signOutInternal ends the
     * session.
     */
    private void checkLoadIoTDevice(final String code, final String deviceName, final String groupId, final String locationId, final SuccessStatusCallback successStatusCallback) {

            IoTServiceDevice hostDevice = getIoTServiceDevice();
            if (hostDevice != null) {// this is device
                ILogR.D(TAG, "hostDevice != null so start service as a device");
                ILogR.D(TAG, "getLocalDevSpecInfo", getJson().toJson(hostDevice.getDeviceSpecInfo()));
                final String localDevMac = hostDevice.getLocalDevMac();
                if (localDevMac != null) {
                    // The MAC is looked up lower-case first, then upper-case, so a stored
                    // "aa:bb:cc" or "AA:BB:CC" both match a host MAC "Aa:Bb:Cc".
                    RogoDevice rogoDevice  = RogoApp.dao().getItem(RogoDevice.class, "mac", localDevMac.toLowerCase());
                    if (rogoDevice == null) {
                        rogoDevice  = RogoApp.dao().getItem(RogoDevice.class, "mac", localDevMac.toUpperCase());
                    }

                    // A device found under another location is not updated; it is added again in
                    // the target location.
                    if (rogoDevice != null && rogoDevice.getLocationId().equals(locationId)) {
                        ILogR.D(TAG, "update device info for host device");
                        // A null deviceName keeps the stored label, and the sharing code becomes
                        // the description.
                        getCloudSyncApi().updateDeviceInfo(rogoDevice.getUuid(), deviceName != null ? deviceName : rogoDevice.getLabel(), code, groupId, new RequestHttpCallback<RogoDevice>() {
                            @Override
                            public void onSuccess(final RogoDevice rogoDevice) {
                                // The caller is told of success before the local device starts and
                                // before onLocalDeviceAuthenticated fires with the device uuid.
                                loadServiceCompleted = true;
                                successStatusCallback.onSuccess();


                                startLocalDevice(true);
                                getRogoAppServiceCallback().onLocalDeviceAuthenticated(rogoDevice.getUuid());
                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                ILogR.D(TAG, "checkLoadIoTDevice:onFailure1", errorCode, message);
                                successStatusCallback.onFailure(errorCode, message);
                                // Reporting comes first, then the session is ended so a sign-in
                                // whose device registration failed does not persist.
                                signOutInternal();
                            }
                        });
                    } else {

                        // Builds the device record from the host's spec info; the sharing code
                        // goes into its description.
                        final RogoDevice addDevice = HostDeviceUtil.getRogoDevice(hostDevice.getDeviceSpecInfo());

                        addDevice.setDesc(code);
                        // A null locationId falls back to the app's current location.
                        if (locationId != null) {
                            addDevice.setLocationId(locationId);
                        } else {
                            addDevice.setLocationId(getAppLocationIdInternal());
                        }

                        if (deviceName != null) {
                            addDevice.setLabel(deviceName);
                        }
                        if (groupId != null) {
                            addDevice.setGroupId(groupId);
                        }

                        // Partner id and MQTT endpoint come from AppPref so the new device is tied
                        // to the same partner and broker as the app.
                        addDevice.setPartnerId(AppPref.getPartnerId());
                        addDevice.setEndpoint(AppPref.getMqttEndpoint());

                        getCloudSyncApi().addDevice(addDevice, new RequestHttpCallback<RogoDevice>() {
                            @Override
                            public void onSuccess(RogoDevice rogoDevice) {
                                loadServiceCompleted = true;
                                successStatusCallback.onSuccess();


                                startLocalDevice(true);
                                getRogoAppServiceCallback().onLocalDeviceAuthenticated(rogoDevice.getUuid());
                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                ILogR.D(TAG, "checkLoadIoTDevice:onFailure2", errorCode, message);
                                successStatusCallback.onFailure(errorCode, message);
                                signOutInternal();
                            }
                        });
                    }
                } else {
                    ILogR.D(TAG, "hostDevice return mac address null, so skip action");
                    // A host device without a MAC cannot be matched or added, so registration is
                    // skipped but reported as success.
                    successStatusCallback.onSuccess();
                }
            } else {
                ILogR.D(TAG, "hostDevice == null so start service as a application");
                successStatusCallback.onSuccess();
            }

    }

    /**
     * Loads everything a new session needs. The API root URL is set from prefs first so the
     * following requests use it; then app-in-use info, user extra data and, for an active account,
     * all data are synced. Success sets serviceState to 1 and reports true; other outcomes report
     * failure, and all except a failed user-extra sync also sign out.
     */
    public void initAfterSignIn(final RequestCallback<Boolean> requestCallback) {
        ILogR.D(TAG, "initAfterSignIn");
        CloudUrl.ROOTURL = AppPref.getApiEndpointUrl();
        AppPref.syncAppInUseInfo(new RequestCallback<RogoAppInfo>() {
            @Override
            public void onSuccess(RogoAppInfo rogoAppInfo) {
                getCloudSyncApi().syncUserExtraData(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        // User mode 0 is an active account; disableAccount sets mode 1, so a later
                        // sign-in reaching this check signs out and fails with 10000 "Account is
                        // deleted".
                        if (getCloudSyncApi().getUserExtra().getUserMode() == 0) {
                            getCloudSyncApi().syncAll(new SuccessStatusCallback() {
                                @Override
                                public void onSuccess() {
                                    // The UTC offset is copied to TimeUtil only after syncAll, so
                                    // time handling uses the user's synced offset.
                                    TimeUtil.UTC = getCloudSyncApi().getUserUtc();
                                    serviceState = 1;
                                    RogoApp.loadCaching();
                                    subcribeNotificationIfNeed();
                                    requestCallback.onSuccess(true);
                                }

                                @Override
                                public void onFailure(int errorCode, String message) {
                                    ILogR.D(TAG, "onFailure3", errorCode, message);
                                    signOutInternal();
                                    serviceState = 0;
                                    requestCallback.onFailure(errorCode, message);
                                }
                            });
                        } else {
                            signOutInternal();
                            serviceState = 0;
                            requestCallback.onFailure(10000, "Account is deleted");
                        }


                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // This failure resets serviceState but does not sign out, unlike the other
                        // failures in this method.
                        ILogR.D(TAG, "onFailure3", errorCode, message);
                        serviceState = 0;
                        requestCallback.onFailure(errorCode, message);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // The caller hears of the failure before the session is ended.
                requestCallback.onFailure(errorCode, message);
                signOutInternal();
            }
        });

    }

    @Override
    public void onGetTokenForApiRequest(final ApiRequestCallback apiRequestCallback) {

        // Fetches an access token using the refresh token id and hands it, with the API key, app
        // key and secret, endpoint, partner id and app id, to the waiting request; a token failure
        // fails that request with its code and message.
        IoTAuthHandler.instance().getAccessToken(getIdRefreshToken(), new GetTokenCallback() {
            @Override
            public void onAccessToken(String rogoApiKey, String token) {
                apiRequestCallback.onTokenForRequestApi(rogoApiKey, AppPref.getAppKey(), AppPref.getAppSecretKey(), token, getEndpoint(), getParnerId(), getAppIdHex());
            }

            @Override
            public void onGetTokenFailure(int errorCode, String message) {
                ILogR.D(TAG, "onGetTokenFailure", errorCode, message);
                apiRequestCallback.onApiRequestFailure(errorCode, message);
            }
        });
    }

    public void disableAccount(final SuccessStatusCallback successStatusCallback) {
        // Sets user mode 1 on the server and signs out only once that succeeds; on error the
        // session stays.
        getCloudSyncApi().callApi(new ApiUserSetMode(1) {
            @Override
            protected void onSuccess() {
                signOutInternal();
                successStatusCallback.onSuccess();
            }

            @Override
            protected void onError(int code, String errorMsg) {
                successStatusCallback.onFailure(code, errorMsg);
            }
        });

    }

    @Override
    public void signOutInternal() {
        ILogR.D(TAG, "signOutInternal");
        // Auth sign-out runs with empty callbacks, so the local teardown below goes ahead whatever
        // its result.
        IoTAuthHandler.instance().signOut(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        // Marks the service unauthenticated before the parent and cloud sync sign-outs run.
        serviceState = 2;
        super.signOutInternal();
        getCloudSyncApi().signOut();
        // Stores the current database version so a later start can compare it with the stored one.
        AppPref.instance().setInt("database_version", RogoApp.getVersion());
    }

    @Override
    public boolean isLoadServiceCompleted() {
        return loadServiceCompleted;
    }
}
