/*
 * Sends a POST that creates a group and turns the reply into a RogoGroup. The body given to the
 * constructor goes to the base class, urlBuilder supplies the address, and onResult decodes the
 * returned JSON and passes it on through onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.group;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;

/*! \file ApiAddGroup.java
 *  \brief Program text tab: ApiAddGroup.java
 *
 *  Class ROGO framework API Add group
 *
 *////////////////////////////////////////////////

public abstract class ApiAddGroup extends RogoHttpGenericResponsePost<RogoGroup> {

    public ApiAddGroup(String postBody) {
        super(postBody);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The API key fills the only %s slot. The CloudUrl.getPathNotify part is appended after
        // formatting, so it never goes through String.format.
        return String.format(CloudUrl.ROOTURL + "group/add?key=%s", rogoApiKey)
                + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }

    protected void onResult(String result) {
        RogoGroup object = new JsonUtils().fromJson(result, RogoGroup.class);
        onItemResponse(object);
    }
}
