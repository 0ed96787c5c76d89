/*
 * Asks the cloud to delete a smart schedule. The uuid is handed to the delete base class, and the
 * URL has the API key and the notify path.
 */
package rogo.iot.module.rogocoreimpl.api.smartschedule;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

public abstract class ApiDeleteSmartSchedule extends RogoHttpDelete {

    public ApiDeleteSmartSchedule(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        String link = String.format(CloudUrl.ROOTURL + "schedule/delete?key=%s", rogoApiKey);
        link += CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
        return link;
    }
}
