/*
 * Fetches the sync-info list with a GET request and passes the parsed list to the superclass's
 * onItemResponse callback. The base class supplies the API key to urlBuilder, and onResult decodes
 * the JSON array into RogoSyncInfo objects.
 */
package rogo.iot.module.rogocoreimpl.api.syncinfo;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

public abstract class ApiGetSyncInfos extends RogoHttpGenericResponseGet<ArrayList<RogoSyncInfo>> {

    public ApiGetSyncInfos() {
        super();
    }

    @Override
    protected String urlBuilder(String apiKey, String apiAi, String mqttCentralizationProvider, String googleOauthClientId) {
        // The key is the only query parameter; the other three arguments are not used here.
        return String.format(CloudUrl.ROOTURL + "syncinfo/get?key=%s", apiKey);
    }

    @Override
    protected void onResult(String responseString) {
        ArrayList<RogoSyncInfo> dataSyncInfo = (ArrayList<RogoSyncInfo>) new JsonUtils().fromJson(responseString, new TypeToken<ArrayList<RogoSyncInfo>>() {
        }.getType());
        onItemResponse(dataSyncInfo);
    }

}
