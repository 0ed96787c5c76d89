package rogo.iot.module.rogocoreimpl.app;

import java.util.ArrayList;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocoreimpl.api.openapi.ApiGetAppInfo;
import rogo.iot.module.rogocoreimpl.api.openapi.ApiGetBaseInfo;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoApiEndpoint;
import rogo.iot.module.rogocoreimpl.entity.RogoAppInfo;
import rogo.iot.module.rogocoreimpl.entity.RogoBaseInfo;
import rogo.iot.module.rogocoreimpl.entity.RogoMqttHostInfo;

/**
 * Preferences of the SDK and the cloud settings of the app.
 * <p>
 * instance() is the store of the user session; callers clear it at sign-out with clearPref().
 * The app key, its secret and the base info belong to the app, not to the session: they are kept
 * in a second store, and instance() writes the key pair back after a clear, so a sign-in after a
 * sign-out still has them.
 */
public final class AppPref {
    private static final String TAG = "AppPref";

    private static final String PREF_NAME = "rogo.iot.module.rogocoreimpl.app.pref";
    private static final String APP_PREF_NAME = PREF_NAME + IoTPlatform.APP_STORE_SUFFIX;

    private static final String KEY_APP_KEY = "app_key";
    private static final String KEY_APP_SECRET = "app_key_secret";
    private static final String KEY_PARTNER_ID = "app_partner_id";
    private static final String KEY_BASE_INFO = "app_base_info";
    private static final String KEY_APP_INFO = "app_info";
    private static final String KEY_NEED_UPGRADE_AUTH = "need_upgrade_auth";
    private static final String KEY_ZIGBEE_CHANNEL = "zigbee_channel_";

    private static final JsonUtils jsonUtils = new JsonUtils();

    private static IoTPreferenceUtil pref;
    private static IoTPreferenceUtil appPref;

    private AppPref() {
    }

    public static synchronized void init() {
        if (pref == null) {
            pref = IoTPlatform.facPreferenceUtil(PREF_NAME);
            appPref = IoTPlatform.facPreferenceUtil(APP_PREF_NAME);
        }
    }

    /**
     * The session store. The app key pair is written back into it when a clearPref removed it.
     */
    public static synchronized IoTPreferenceUtil instance() {
        init();
        String appKey = appPref.getString(KEY_APP_KEY);
        if (appKey != null && pref.getString(KEY_APP_KEY) == null) {
            pref.setString(KEY_APP_KEY, appKey);
            pref.setString(KEY_APP_SECRET, appPref.getString(KEY_APP_SECRET));
        }
        return pref;
    }

    public static synchronized void removeKey(String key) {
        instance().remove(key);
    }

    //region App key and partner

    public static synchronized String getAppKey() {
        init();
        return appPref.getString(KEY_APP_KEY);
    }

    public static synchronized String getAppSecretKey() {
        init();
        return appPref.getString(KEY_APP_SECRET);
    }

    public static synchronized boolean isAppKeyNotNull() {
        return getAppKey() != null && getAppSecretKey() != null;
    }

    /**
     * Stores the key pair. A blank key or secret is refused. A pair other than the stored one
     * drops the base info and app info synced for the old pair.
     */
    public static synchronized boolean updateAppKey(String appKey, String appSecretKey) {
        if (appKey == null || appKey.trim().isEmpty() || appSecretKey == null || appSecretKey.trim().isEmpty()) {
            return false;
        }
        if (!appKey.equals(getAppKey()) || !appSecretKey.equals(getAppSecretKey())) {
            ILogR.D(TAG, "updateAppKey: new app key");
            appPref.remove(KEY_BASE_INFO);
            instance().remove(KEY_APP_INFO);
        }
        appPref.setString(KEY_APP_KEY, appKey);
        appPref.setString(KEY_APP_SECRET, appSecretKey);
        instance().setString(KEY_APP_KEY, appKey);
        instance().setString(KEY_APP_SECRET, appSecretKey);
        return true;
    }

    /**
     * No default key pair is built into the SDK for any partner: the app has to pass its own key
     * and secret, so this always answers false.
     */
    public static synchronized boolean initDefaultAppKeyByParnerId(String partnerId) {
        ILogR.D(TAG, "initDefaultAppKeyByParnerId: no default app key for partner", partnerId);
        return false;
    }

    /**
     * The partner of the synced app info, else of the base info, else null.
     */
    public static synchronized String getPartnerId() {
        RogoAppInfo appInfo = getAppInfo();
        if (appInfo != null && appInfo.getPartnerId() != null) {
            return appInfo.getPartnerId();
        }
        RogoBaseInfo baseInfo = getBaseInfo();
        return baseInfo != null ? baseInfo.getPartnerId() : null;
    }

    public static synchronized void removePartnerId() {
        instance().remove(KEY_PARTNER_ID);
        RogoAppInfo appInfo = getAppInfo();
        if (appInfo != null && appInfo.getPartnerId() != null) {
            appInfo.setPartnerId(null);
            instance().setString(KEY_APP_INFO, jsonUtils.toJson(appInfo));
        }
    }

    public static synchronized void setNeedUpgradeAuth(boolean needUpgradeAuth) {
        instance().setBoolean(KEY_NEED_UPGRADE_AUTH, needUpgradeAuth);
    }

    public static synchronized boolean isNeedUpgradeAuth() {
        return instance().getBoolean(KEY_NEED_UPGRADE_AUTH, false);
    }

    //endregion

    //region Base info

    public static synchronized boolean isNeedSyncAppBaseInfo() {
        return getApiEndpointUrl() == null;
    }

    /**
     * Fetches the base info of the app key (API endpoints, partner) and keeps it.
     */
    public static void syncAppBaseInfo(SuccessStatus successStatus) {
        new ApiGetBaseInfo(getAppKey(), getAppSecretKey()) {
            @Override
            protected void onListApiEndpoint(RogoBaseInfo baseInfo) {
                synchronized (AppPref.class) {
                    init();
                    appPref.setString(KEY_BASE_INFO, jsonUtils.toJson(baseInfo));
                    if (baseInfo.getPartnerId() != null) {
                        instance().setString(KEY_PARTNER_ID, baseInfo.getPartnerId());
                    }
                }
                RogoApp.setApiEndpoints(baseInfo.getApiEndpoints());
                successStatus.onStatus(true);
            }

            @Override
            protected void onError(int code, String msg) {
                ILogR.E(TAG, "syncAppBaseInfo", code, msg);
                successStatus.onStatus(false);
            }
        };
    }

    /**
     * The root URL of the cloud API, ending with "/", or null before the base info is synced.
     */
    public static synchronized String getApiEndpointUrl() {
        RogoBaseInfo baseInfo = getBaseInfo();
        if (baseInfo == null) {
            return null;
        }
        ArrayList<RogoApiEndpoint> endpoints = baseInfo.getApiEndpoints();
        if (endpoints == null || endpoints.isEmpty() || endpoints.get(0).getUrl() == null) {
            return null;
        }
        String url = endpoints.get(0).getUrl();
        return url.endsWith("/") ? url : url + "/";
    }

    private static RogoBaseInfo getBaseInfo() {
        init();
        String json = appPref.getString(KEY_BASE_INFO);
        return json != null ? jsonUtils.fromJson(json, RogoBaseInfo.class) : null;
    }

    //endregion

    //region App in use info

    /**
     * Fetches the app info of the signed-in user (MQTT hosts, certificates, partner) with the
     * current access token.
     */
    public static void syncAppInUseInfo(RequestCallback<RogoAppInfo> requestCallback) {
        IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
            @Override
            public void onAccessToken(String rogoApiKey, String token) {
                syncAppInUseInfo(token, requestCallback);
            }

            @Override
            public void onGetTokenFailure(int errorCode, String message) {
                requestCallback.onFailure(errorCode, message);
            }
        });
    }

    public static void syncAppInUseInfo(String token, RequestCallback<RogoAppInfo> requestCallback) {
        new ApiGetAppInfo(token, getAppKey(), getAppSecretKey()) {
            @Override
            protected void onAppInfo(RogoAppInfo appInfo) {
                synchronized (AppPref.class) {
                    instance().setString(KEY_APP_INFO, jsonUtils.toJson(appInfo));
                    if (appInfo.getPartnerId() != null) {
                        instance().setString(KEY_PARTNER_ID, appInfo.getPartnerId());
                    }
                }
                requestCallback.onSuccess(appInfo);
            }

            @Override
            protected void onError(int code, String msg) {
                ILogR.E(TAG, "syncAppInUseInfo", code, msg);
                requestCallback.onFailure(code, msg);
            }
        };
    }

    public static synchronized String getAuthApiKey() {
        RogoAppInfo appInfo = getAppInfo();
        return appInfo != null ? appInfo.getAuthApiKey() : null;
    }

    public static synchronized String getHttpCert() {
        RogoAppInfo appInfo = getAppInfo();
        return appInfo != null ? appInfo.getHttpsCert() : null;
    }

    public static synchronized String getMqttUrl() {
        RogoMqttHostInfo host = getMqttHost();
        return host != null ? host.getUrl() : null;
    }

    public static synchronized String getMqttEndpoint() {
        RogoMqttHostInfo host = getMqttHost();
        return host != null ? host.getEndpoint() : null;
    }

    public static synchronized int getMqttPort() {
        RogoMqttHostInfo host = getMqttHost();
        return host != null ? host.getPort() : 0;
    }

    public static synchronized String getMqttEndpointCert() {
        RogoMqttHostInfo host = getMqttHost();
        return host != null ? host.getCert() : null;
    }

    private static RogoAppInfo getAppInfo() {
        String json = instance().getString(KEY_APP_INFO);
        return json != null ? jsonUtils.fromJson(json, RogoAppInfo.class) : null;
    }

    private static RogoMqttHostInfo getMqttHost() {
        RogoAppInfo appInfo = getAppInfo();
        if (appInfo == null || appInfo.getMqttHosts() == null || appInfo.getMqttHosts().length == 0) {
            return null;
        }
        return appInfo.getMqttHosts()[0];
    }

    //endregion

    /**
     * The zigbee channel stored for the zigbee interface of that MAC, or -1.
     */
    public static synchronized int getZigbeeChanel(String zbMac) {
        return instance().getInt(KEY_ZIGBEE_CHANNEL + zbMac, -1);
    }
}
