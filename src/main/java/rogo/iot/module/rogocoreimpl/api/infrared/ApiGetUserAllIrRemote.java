/*
 * Fetches all IR remotes stored for the user tied to the API key and decodes the JSON array into
 * an ArrayList of RogoIrRemote for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.infrared;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;

/*! \file ApiGetUserAllIrRemote.java
 *  \brief Program text tab: ApiGetUserAllIrRemote.java
 *
 *  Class ROGO framework API Get all IR remotes of user
 *
 *////////////////////////////////////////////////

public abstract class ApiGetUserAllIrRemote extends RogoHttpGenericResponseGet<ArrayList<RogoIrRemote>> {

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The request names no remote: only the key is sent, and no notify path is added.
        return String.format(CloudUrl.ROOTURL + "irremote/getall?key=%s", rogoApiKey);
    }

    protected void onResult(String result) {
        // Without the TypeToken, the erased element type would leave the entries undecoded as
        // RogoIrRemote. The cast is unchecked.
        ArrayList<RogoIrRemote> lists = (ArrayList<RogoIrRemote>) new JsonUtils().fromJson(result,
                new TypeToken<ArrayList<RogoIrRemote>>() {
                }.getType());
        onItemResponse(lists);
    }
}
