/*
 * Asks the cloud to delete a smart command. The uuid is handed to the delete base class, and the
 * URL carries only the API key plus the notify path built from the app, MQTT endpoint and partner
 * ids.
 */
package rogo.iot.module.rogocoreimpl.api.smartcmd;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

public abstract class ApiDeleteSmartCmd extends RogoHttpDelete {

    public ApiDeleteSmartCmd(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        String link = String.format(CloudUrl.ROOTURL + "smartcmd/delete?key=%s", rogoApiKey);
        link += CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
        return link;
    }
}
