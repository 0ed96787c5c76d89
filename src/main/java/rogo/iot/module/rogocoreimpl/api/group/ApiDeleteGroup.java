/*
 * Sends a DELETE for a group. The uuid is passed to the base class, and the target URL is built
 * from the API key plus the CloudUrl notify path.
 */
package rogo.iot.module.rogocoreimpl.api.group;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

/*! \file ApiDeleteGroup.java
 *  \brief Program text tab: ApiDeleteGroup.java
 *
 *  Class ROGO framework API Delete group
 *
 *////////////////////////////////////////////////

public abstract class ApiDeleteGroup extends RogoHttpDelete {

    public ApiDeleteGroup(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // Like add and update, the delete URL carries the notify path after the formatted key; the
        // get requests do not.
        return String.format(CloudUrl.ROOTURL + "group/delete?key=%s", rogoApiKey)
                + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }
}
