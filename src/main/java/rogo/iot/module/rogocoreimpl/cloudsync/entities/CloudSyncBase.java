/*
 * Keeps the signed-in user's extra profile, the app location id and a homegraph access token on
 * top of the abstract callApi and broadcastActionEvent hooks. The constructor restores the profile
 * and location from AppPref. syncUserExtraData refreshes the profile and writes it back under the
 * same "userextra" key. The homegraph token is cached in memory and reused until it expires, and
 * the Google Assistant disconnect builds on it. Many methods read mUserExtra without a null check,
 * so the profile must be loaded, from preferences or by a sync, before getUserId,
 * checkNeedRequestSyncAssistant, the disconnect or key removal run.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.linking.ApiRequestAssistantSync;
import rogo.iot.module.rogocoreimpl.api.user.ApiGetUserExtra;
import rogo.iot.module.rogocoreimpl.api.user.ApiRemoveKeyExtraData;
import rogo.iot.module.rogocoreimpl.api.voice.googleassistant.ApiGAGetTokenReport;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.callback.GetHomegraphTokenCallback;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.HomegraphToken;
import rogo.iot.module.rogocoreimpl.entity.UserExtra;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.UserExtraData;

public abstract class CloudSyncBase extends CloudDbSync {

    private final String TAG = "CloudDbBase";
    /**
     * Null until the constructor finds a stored "userextra" JSON or syncUserExtraData succeeds.
     */
    private UserExtra mUserExtra = null;
    /**
     * Holds the endpoint from the user extra with its hyphens removed; getEndpoint falls back to
     * it only when AppPref has no MQTT endpoint.
     */
    private String mEndpoint = null;
    private String locationId;
    /**
     * Kept in memory only: the constructor does not read back the copy that getHomeGraphToken
     * saves, so the first request after construction always calls the API.
     */
    private HomegraphToken mHomegraphToken;
    private JsonUtils jsonUtils = new JsonUtils();

    public CloudSyncBase() {
        super();
        // Both values come from preferences written by setAppLocationId and syncUserExtraData, so
        // they survive a restart without a network call.
        this.locationId = AppPref.instance().getString("app_location_id", null);
        String jsonUserExtraInfo = AppPref.instance().getString("userextra", null);
        if(jsonUserExtraInfo!=null){
            mUserExtra = jsonUtils.fromJson(jsonUserExtraInfo, UserExtra.class);
            setEndpoint(mUserExtra.getEndpoint());
        }
    }



    public void getHomeGraphToken(GetHomegraphTokenCallback getHomeGraphTokenCallback) {
        // A cached token is reused while the value TimeUtil reports for its fetch stamp is below
        // expires_in; otherwise a new token is requested.
        if (mHomegraphToken != null) {
            if (TimeUtil.getSecondsFromTime(
                    mHomegraphToken.getGetTime()) < mHomegraphToken.getExpires_in()) {
                getHomeGraphTokenCallback.onAccessToken(mHomegraphToken.getAccess_token());
                return;
            }
        }

        callApi(new ApiGAGetTokenReport() {
            @Override
            protected void onItemResponse(HomegraphToken homeGraphToken) {
                mHomegraphToken = homeGraphToken;
                // The fetch stamp is set in milliseconds from Date.getTime, and the cache check
                // above measures the token's age from it.
                homeGraphToken.setGetTime(new Date().getTime());
                ILogR.D(TAG, "homegraph Token", mHomegraphToken.getExpires_in());
                AppPref.instance().setString("homegrap_token", jsonUtils.toJson(homeGraphToken));
                getHomeGraphTokenCallback.onAccessToken(homeGraphToken.getAccess_token());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                // Failure reaches the caller as a null token, and requestDisconnectGoogleAssistant
                // then reports false.
                getHomeGraphTokenCallback.onAccessToken(null);
            }
        });
    }

    private boolean hasValue(String[] values, String val) {
        if (values != null && val != null) {
            for (String value : values) {
                if (val.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void checkNeedRequestSyncAssistant(int deviceType, String locationId, String groupId) {
        ILogR.D(TAG, "checkNeedRequestSyncAssistant ", (new JsonUtils()).toJson(mUserExtra.getExtraInfo()));
        // Only these device types can start a sync. Any other type, a null extra info or a null
        // locationId parameter does nothing. The parameter, not the field, is the value checked.
        switch (deviceType) {
            case 2:
            case 3:
            case 4:
            case 16:
            case 18:
            case 19:
                if (mUserExtra.getExtraInfo() != null && locationId != null) {
                    ArrayList<String> sendValue = new ArrayList<>();
                    HashMap<String, Integer> syncMap = new HashMap<>();
                    ILogR.D(TAG, "checkNeedRequestSyncAssistant ", (new JsonUtils()).toJson(mUserExtra.getExtraInfo()));
                    // Entries of type 1 are the linkings that get synced to the assistant
                    for (Map.Entry<String, UserExtraData> cur : mUserExtra.getExtraInfo().entrySet()) {
                        UserExtraData curUserExtraData = cur.getValue();
                        // Example: extra info {"a": type 1 with linking 5, "b": type 2} gives
                        // syncMap {"a": 5}, so one request is sent; with no type 1 entry, no
                        // request is sent.
                        if (curUserExtraData.getType() == 1) {
                            syncMap.put(cur.getKey(), curUserExtraData.getLinking());
                        }
                    }
                    if (syncMap.size() > 0) {
                        requestSyncToAssistant(syncMap);
                    }
                }
            default:
                break;
        }
    }

    private void requestSyncToAssistant(HashMap<String, Integer> syncMap) {
        ILogR.D(TAG, "requestSyncToAssistant ", ApiRequestAssistantSync.buildBody(syncMap));
        // The assistant's reply and any error are only logged; no result is passed back to the
        // caller.
        callApi(new ApiRequestAssistantSync(ApiRequestAssistantSync.buildBody(syncMap)) {

            @Override
            protected void onItemResponse(String response) {
            }

            protected void onResult(String response) {
                ILogR.D(TAG, "requestSyncToAssistant ", response);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                ILogR.D(TAG, "requestSyncToAssistant ", code, errorMsg);
            }
        });
    }

    public void requestDisconnectGoogleAssistant(String uuid, SuccessStatus successStatus) {
        // Gets a homegraph token first, then deletes the agent user "<userId>-<uuid>". The
        // extra-info key is then removed, and true is reported whether that removal succeeds or
        // fails. Without a token, false is reported.
        getHomeGraphToken(homeGraphToken -> {
            if (homeGraphToken == null) {
                successStatus.onStatus(false);
                return;
            }
                // The homegraph token goes with the DELETE request, and the agent user id needs
                // getUserId, so the profile must be loaded.
                new IoTHttpRequestQueue() {

                    protected void onResult(String response) {
                        removeKeyUserExtraInfo(uuid, new SuccessStatusCallback() {
                            @Override
                            public void onSuccess() {
                                successStatus.onStatus(true);
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMsg) {
                                successStatus.onStatus(true);
                            }
                        });
                    }

                    @Override
                    protected void onError(int code, String errorMsg) {
                        ILogR.D(TAG, "requestDisconnectGoogleAssistant:error", code, errorMsg);
                        // A 404 (agent user not found) counts as a completed delete, so the
                        // extra-info key removal still runs and true is reported.
                        if (code == 404) {
                            onResult("");
                        } else {
                            successStatus.onStatus(false);
                        }


                    }
                }.delete(String.format("https://homegraph.googleapis.com/v1/agentUsers/%s", getUserId() + "-" + uuid),
                        homeGraphToken);
        });
    }


    public String getCurrentTimeUTC() {
        return TimeUtil.getTimeString(new Date(), "UTC");
    }

    public String getUserId() {
        return mUserExtra.getUserId();
    }

    public String getEndpoint() {
        String endpointMqtt = null;
        // An MQTT endpoint stored in AppPref overrides the user-extra endpoint. The result is null
        // when neither source has set a value.
        if (null != (endpointMqtt = AppPref.getMqttEndpoint())) {
            return endpointMqtt;
        }
        return mEndpoint;
    }

    private void setEndpoint(String endpoint) {
        if (endpoint != null) {
            // Every hyphen is removed, so "ab-cd-ef" becomes "abcdef"; a null endpoint leaves the
            // previous value in place.
            mEndpoint = endpoint.replace("-", "");
            ILogR.D(TAG, "setEndpoint", mEndpoint);
        }
    }


    public String getAppLocationId() {
        ILogR.D(TAG, "getAppLocationId", locationId);
        return locationId;
    }

    public void setAppLocationId(String locationId) {
        this.locationId = locationId;
        // The value is saved before the ELS event goes out, and the constructor reads this same
        // key on the next start.
        AppPref.instance().setString("app_location_id", locationId);
        ILogR.D(TAG, "setAppLocationId", locationId, AppPref.instance().getString("app_location_id"));
        broadcastActionEvent(IoTEventNotify.ELS, locationId);
    }

    public void signOut() {
        // Only the location id is reset in memory; mUserExtra, mEndpoint and the cached homegraph
        // token keep their values, while clearPref removes the stored copies.
        locationId = null;
        RogoApp.signOut();
        AppPref.instance().clearPref();
    }

    /**
     * Adapter that passes back the newly stored mUserExtra on success and forwards error codes and
     * messages unchanged.
     */
    protected void syncUserExtraData(RequestHttpCallback<UserExtra> requestCallback) {
        syncUserExtraData(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                requestCallback.onSuccess(mUserExtra);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    public void syncUserExtraData(SuccessStatusCallback successStatusCallback) {

        callApi(new ApiGetUserExtra() {
            @Override
            protected void onUserExtra(UserExtra userExtra) {
                // The whole profile is replaced, the endpoint is refreshed (a null endpoint keeps
                // the old one), and the profile is saved under the key the constructor reads, all
                // before the caller is told of success.
                mUserExtra = userExtra;
                setEndpoint(mUserExtra.getEndpoint());
                AppPref.instance().setString("userextra", jsonUtils.toJson(mUserExtra));
                checkWhatNewInUserExtraInfo();
                successStatusCallback.onSuccess();
            }

            @Override
            protected void onError(int code, String errorMsg) {
                successStatusCallback.onFailure(code, errorMsg);
            }
        });
    }

    public UserExtra getUserExtra() {
        return mUserExtra;
    }

    private void checkWhatNewInUserExtraInfo() {
        if (mUserExtra != null && mUserExtra.getExtraInfo() != null) {
            for (Map.Entry<String, UserExtraData> cur : mUserExtra.getExtraInfo().entrySet()) {
                UserExtraData curUserExtraData = cur.getValue();

                switch (curUserExtraData.getType()) {
                    case 2:
                        break;
                    case 1:
                        break;
                    default:
                        break;
                }
            }
        }

    }
    public void removeKeyUserExtraInfo(String key,SuccessStatusCallback successStatusCallback){
        callApi(new ApiRemoveKeyExtraData(key) {
            @Override
            protected void onItemResponse(UserExtra userExtra) {
                // The key is removed from the local copy instead of using the returned UserExtra,
                // then the profile is saved; this needs getExtraInfo to be non-null.
                mUserExtra.getExtraInfo().remove(key);
                AppPref.instance().setString("userextra", jsonUtils.toJson(mUserExtra));
                successStatusCallback.onSuccess();
            }

            @Override
            protected void onError(int code, String errorMsg) {
                successStatusCallback.onFailure(code,errorMsg);
            }
        });
    }
    public JsonUtils getJsonUtils(){
        return jsonUtils;
    }
    public int getUserUtc(){
        // A return of -1 means no user extra has been loaded yet.
        return mUserExtra!=null? mUserExtra.getUtc():-1;
    }
}
