/*
 * Posts a credentials body to the linking/spotify sync-credentials endpoint, built from the key
 * plus the notify suffix; no reply parsing happens in this class.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

public abstract class ApiUpdateLinkingSpotifyCredentials extends RogoHttpPost {

    public  ApiUpdateLinkingSpotifyCredentials(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String addLinkUrl = CloudUrl.ROOTURL + String.format("linking/spotify/sync-credentials?key=%s", key);
        addLinkUrl += CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
        return addLinkUrl;
    }
}
