/*
 * Sends a delete for one linking identified by uuid, which goes to the delete base class; the URL
 * itself holds only the key plus the notify suffix from CloudUrl.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

public abstract class ApiDeleteLinking extends RogoHttpDelete {
    public ApiDeleteLinking(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String url = CloudUrl.ROOTURL + String.format("linking/delete?key=%s", key);
        return url + CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
    }
}
