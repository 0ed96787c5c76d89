/*
 * Posts the caller's data string to the sync-info recheck endpoint and decodes the reply as a list
 * of RogoSyncInfo, which goes on through onItemResponse. The parsing matches the GET variant; only
 * the HTTP method, the path and the request body differ.
 */
package rogo.iot.module.rogocoreimpl.api.syncinfo;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

public abstract class ApiRecheckSyncInfo extends RogoHttpGenericResponsePost<ArrayList<RogoSyncInfo>> {

    public ApiRecheckSyncInfo(String data) {
        // The body string goes to the POST base class as given; this class does not check that it
        // is JSON.
        super(data);
    }

    @Override
    protected String urlBuilder(String apiKey, String apiAi, String mqttCentralizationProvider, String googleOauthClientId) {
        return String.format(CloudUrl.ROOTURL + "syncinfo/recheck?key=%s", apiKey);
    }

    @Override
    protected void onResult(String responseString) {
        ArrayList<RogoSyncInfo> dataSyncInfo = (ArrayList<RogoSyncInfo>) new JsonUtils().fromJson(responseString, new TypeToken<ArrayList<RogoSyncInfo>>() {
        }.getType());
        onItemResponse(dataSyncInfo);
    }

}
