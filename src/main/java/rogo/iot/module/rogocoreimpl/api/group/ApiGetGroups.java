/*
 * Fetches every group with a GET and decodes the JSON array into an ArrayList of RogoGroup, which
 * is handed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.group;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;

/*! \file ApiGetGroups.java
 *  \brief Program text tab: ApiGetGroups.java
 *
 *  Class ROGO framework API get all groups
 *
 *////////////////////////////////////////////////

public abstract class ApiGetGroups extends RogoHttpGenericResponseGet<ArrayList<RogoGroup>> {

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        return String.format(CloudUrl.ROOTURL + "group/get?key=%s", rogoApiKey);
    }

    protected void onResult(String result) {
        // A Gson TypeToken is needed because the ArrayList element type is erased at run time.
        // Without it, the entries would not be built as RogoGroup objects. The cast is unchecked.
        ArrayList<RogoGroup> objects = (ArrayList<RogoGroup>) new JsonUtils().fromJson(result,
                new TypeToken<ArrayList<RogoGroup>>() {
                }.getType());
        onItemResponse(objects);
    }
}
