package rogo.iot.module.rogocoreimpl.api.infrared;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

/*! \file ApiDeleteUserIrRemote.java
 *  \brief Program text tab: ApiDeleteUserIrRemote.java
 *
 *  Class ROGO framework API Delete IR remote of user
 *
 *////////////////////////////////////////////////

public abstract class ApiDeleteUserIrRemote extends RogoHttpDelete {

    public ApiDeleteUserIrRemote(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The remote's uuid goes to RogoHttpDelete through the constructor. The URL carries only
        // the key and the notify path.
        return String.format(CloudUrl.ROOTURL + "irremote/delete?key=%s", rogoApiKey)
                + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }
}
