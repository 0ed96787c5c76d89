package rogo.iot.module.rogocoreimpl.api.groupmember;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

/*! \file ApiDeleteGroupMember.java
 *  \brief Program text tab: ApiDeleteGroupMember.java
 *
 *  Class ROGO framework API delete group member
 *
 *////////////////////////////////////////////////

public abstract class ApiDeleteGroupMember extends RogoHttpDelete {

    public ApiDeleteGroupMember(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // the API key is masked in the log output
        ILogR.D("ApiDeleteGroupMember", String.format(CloudUrl.ROOTURL + "groupmember/delete?key=%s", "***")
                + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId));
        // The logged URL above repeats this path with the key masked, so a path change has to be
        // made in both places. The member's uuid goes to RogoHttpDelete, not into this URL.
        return String.format(CloudUrl.ROOTURL + "groupmember/delete?key=%s", rogoApiKey)
                + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }
}
