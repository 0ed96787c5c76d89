/*
 * Builds a keyed GET for partner-specific extra user info with the partner as a path segment:
 * partner "p1" and key "k" give ROOTURL + "user/extrainfo/p1?key=k", and no notify suffix is
 * appended.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGet;

public abstract class ApiGetPartnerUserExtraInfo extends RogoHttpGet {
    private final String partner;

    public ApiGetPartnerUserExtraInfo(String partner) {
        this.partner = partner;
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String url = CloudUrl.ROOTURL + String.format("user/extrainfo/%s?key=%s", partner, key);
        return url;
    }
}
