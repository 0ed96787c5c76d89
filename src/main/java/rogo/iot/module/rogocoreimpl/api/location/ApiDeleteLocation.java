/*
 * Sends a delete for one location uuid through the delete base class; the URL carries only the key
 * and the notify suffix, not the uuid.
 */
package rogo.iot.module.rogocoreimpl.api.location;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

public abstract class ApiDeleteLocation extends RogoHttpDelete {
    public ApiDeleteLocation(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String url = CloudUrl.ROOTURL + String.format("location/delete?key=%s", key);
        return url + CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
    }
}
