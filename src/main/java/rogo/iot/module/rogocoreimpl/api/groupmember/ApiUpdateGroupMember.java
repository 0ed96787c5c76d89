/*
 * Sends a POST with an updated member body and decodes the server's reply into a RogoGroupMember
 * for onItemResponse. The body passes through the constructor to the base class, and the URL adds
 * the notify path after the key.
 */
package rogo.iot.module.rogocoreimpl.api.groupmember;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;

/*! \file ApiUpdateGroupMember.java
 *  \brief Program text tab: ApiUpdateGroupMember.java
 *
 *  Class ROGO framework API Update group member
 *
 *////////////////////////////////////////////////

public abstract class ApiUpdateGroupMember extends RogoHttpGenericResponsePost<RogoGroupMember> {

    public ApiUpdateGroupMember(String postBody) {
        super(postBody);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        return String.format(CloudUrl.ROOTURL + "groupmember/update?key=%s", rogoApiKey)
                + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }

    protected void onResult(String result) {
        // The reply is read as a single member object, not as a list.
        RogoGroupMember member = new JsonUtils().fromJson(result, RogoGroupMember.class);
        onItemResponse(member);
    }
}
