/*
 * Lists all group members with a GET and decodes the JSON array into an ArrayList of
 * RogoGroupMember for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.groupmember;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;

/*! \file ApiGetGroupMembers.java
 *  \brief Program text tab: ApiGetGroupMembers.java
 *
 *  Class ROGO framework API Get all groups members
 *
 *////////////////////////////////////////////////

public abstract class ApiGetGroupMembers extends RogoHttpGenericResponseGet<ArrayList<RogoGroupMember>> {

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // Only the API key is sent; no filter and no notify path are added.
        return String.format(CloudUrl.ROOTURL + "groupmember/get?key=%s", rogoApiKey);
    }

    protected void onResult(String result) {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so each array entry becomes a RogoGroupMember. The cast to ArrayList is unchecked.
        ArrayList<RogoGroupMember> members = (ArrayList<RogoGroupMember>) new JsonUtils().fromJson(result,
                new TypeToken<ArrayList<RogoGroupMember>>() {
                }.getType());
        onItemResponse(members);
    }
}
