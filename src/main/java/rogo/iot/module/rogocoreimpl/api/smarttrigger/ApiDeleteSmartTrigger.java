/*
 * Sends a delete request for one smart trigger: the uuid goes to the HTTP base class, and the URL
 * targets smarttrigger/delete with the key and the notify suffix appended.
 */
package rogo.iot.module.rogocoreimpl.api.smarttrigger;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

/**
 * Trigger delete
 */
public abstract class ApiDeleteSmartTrigger extends RogoHttpDelete {

    public ApiDeleteSmartTrigger(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        return String.format(CloudUrl.ROOTURL + "smarttrigger/delete?key=%s", apiKey) + CloudUrl.getPathNotify(companyId, mqttEndpoint, partnerId);
    }

}
