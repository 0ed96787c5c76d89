/*
 * Posts a body to the cloud OAuth authorization-code linking endpoint, logs the raw reply, and
 * converts it into a RogoLinking handed to onItemResponse; the URL holds only the key and the
 * shared notify suffix.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;

public abstract class ApiAddLinking extends RogoHttpGenericResponsePost<RogoLinking> {
    private String providerId;
    public ApiAddLinking(String providerId, String body) {
        super(body);
        this.providerId = providerId;
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String getLocationUrl = CloudUrl.ROOTURL + String.format("linking/add/oauth/authcode?key=%s", key);
        getLocationUrl += CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
        return getLocationUrl;
    }

    protected void onResult(String result) {
        // The unparsed reply is logged before conversion, so a reply that then fails to parse
        // still shows up in the debug log.
        ILogR.D("ApiAddLinking", result);
        RogoLinking linking = new JsonUtils().fromJson(result, RogoLinking.class);
        onItemResponse(linking);
    }

}
