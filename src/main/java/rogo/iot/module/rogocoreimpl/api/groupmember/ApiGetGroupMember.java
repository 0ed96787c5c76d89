/*
 * Fetches one group member with a GET, using the uuid a subclass returns from groupMemberUuid. The
 * reply is decoded into a RogoGroupMember and passed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.groupmember;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;

/*! \file ApiGetGroupMember.java
 *  \brief Program text tab: ApiGetGroupMember.java
 *
 *  Class ROGO framework API Get single group member
 *
 *////////////////////////////////////////////////

public abstract class ApiGetGroupMember extends RogoHttpGenericResponseGet<RogoGroupMember> {

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // With uuid "m1" and key "K" the path ends in groupmember/get/m1?key=K. No notify path is
        // added.
        return String.format(CloudUrl.ROOTURL + "groupmember/get/%s?key=%s", groupMemberUuid(), rogoApiKey);
    }

    /**
     * This is called during URL building, so it must return a usable value by then.
     */
    protected abstract String groupMemberUuid();

    protected void onResult(String result) {
        RogoGroupMember member = new JsonUtils().fromJson(result, RogoGroupMember.class);
        onItemResponse(member);
    }
}
