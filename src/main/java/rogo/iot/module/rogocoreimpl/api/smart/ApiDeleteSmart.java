/*
 * Deletes a smart by uuid through the smart delete endpoint. The uuid goes to the delete base
 * class, and the URL carries the API key plus the notify path suffix.
 */
package rogo.iot.module.rogocoreimpl.api.smart;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

public abstract class ApiDeleteSmart extends RogoHttpDelete {
    public ApiDeleteSmart(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The uuid does not appear in this URL. Only the key and the notify suffix are added here.
        return String.format(CloudUrl.ROOTURL + "smart/delete?key=%s", rogoApiKey) + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }
}
