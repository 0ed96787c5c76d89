/*
 * Sends a POST with an updated group body to the group update path. Unlike the add request, the
 * base class takes no typed reply, so nothing is decoded here.
 */
package rogo.iot.module.rogocoreimpl.api.group;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

/*! \file ApiUpdateGroup.java
 *  \brief Program text tab: ApiUpdateGroup.java
 *
 *  Class ROGO framework API Update group
 *
 *////////////////////////////////////////////////

public abstract class ApiUpdateGroup extends RogoHttpPost {

    public ApiUpdateGroup(String postBody) {
        super(postBody);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The key fills the %s slot, and the notify path is appended afterwards.
        return String.format(CloudUrl.ROOTURL + "group/update?key=%s", rogoApiKey)
                + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }
}
