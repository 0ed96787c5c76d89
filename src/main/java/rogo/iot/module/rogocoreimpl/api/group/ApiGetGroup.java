/*
 * Fetches one group with a GET and decodes the reply into a RogoGroup, which is passed to
 * onItemResponse. A subclass chooses the group by implementing groupId.
 */
package rogo.iot.module.rogocoreimpl.api.group;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;

/*! \file ApiGetGroup.java
 *  \brief Program text tab: ApiGetGroup.java
 *
 *  Class ROGO framework API Get single group
 *
 *////////////////////////////////////////////////

public abstract class ApiGetGroup extends RogoHttpGenericResponseGet<RogoGroup> {

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // groupId() is called while the URL is built. With id "g1" and key "K" the path ends in
        // group/get/g1?key=K, and no notify path is appended.
        return String.format(CloudUrl.ROOTURL + "group/get/%s?key=%s", groupId(), rogoApiKey);
    }

    /**
     * The returned value is placed into the path as it is, with no encoding.
     */
    protected abstract String groupId();

    protected void onResult(String result) {
        RogoGroup object = new JsonUtils().fromJson(result, RogoGroup.class);
        onItemResponse(object);
    }
}
