/*
 * Posts an edited smart trigger body to smarttrigger/update; like add and delete, the URL adds the
 * notify suffix, and any handling of the reply is left to the subclass.
 */
package rogo.iot.module.rogocoreimpl.api.smarttrigger;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

/**
 * Trigger update
 */
public abstract class ApiUpdateSmartTrigger extends RogoHttpPost {

    public ApiUpdateSmartTrigger(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        return String.format(CloudUrl.ROOTURL + "smarttrigger/update?key=%s", apiKey) + CloudUrl.getPathNotify(companyId, mqttEndpoint, partnerId);
    }

}
