/*
 * Asks the cloud to add a smart command. The JSON body goes to the POST base class, and the URL
 * carries the API key and the notify path built from the app, MQTT endpoint and partner ids. The
 * reply body is parsed into one RogoSmartCmd and passed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smartcmd;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;

public abstract class ApiAddSmartCmd extends RogoHttpGenericResponsePost<RogoSmartCmd> {

    public ApiAddSmartCmd(String jsonDataPost) {
        super(jsonDataPost);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        String link = String.format(CloudUrl.ROOTURL + "smartcmd/add?key=%s", rogoApiKey);
        link += CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
        return link;
    }

    protected void onResult(String result) {
        RogoSmartCmd item = new JsonUtils().fromJson(result, RogoSmartCmd.class);
        onItemResponse(item);
    }
}
