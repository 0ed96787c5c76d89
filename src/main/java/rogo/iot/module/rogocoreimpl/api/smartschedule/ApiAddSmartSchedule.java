/*
 * Asks the cloud to add a smart schedule. The JSON body goes to the POST base class, and the URL
 * carries the API key and the notify path built from the app, MQTT endpoint and partner ids. The
 * reply is parsed into one RogoSmartSchedule for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smartschedule;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;

public abstract class ApiAddSmartSchedule extends RogoHttpGenericResponsePost<RogoSmartSchedule> {

    public ApiAddSmartSchedule(String jsonDataPost) {
        super(jsonDataPost);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        String link = String.format(CloudUrl.ROOTURL + "schedule/add?key=%s", rogoApiKey);
        link += CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
        return link;
    }

    protected void onResult(String result) {
        RogoSmartSchedule item = new JsonUtils().fromJson(result, RogoSmartSchedule.class);
        onItemResponse(item);
    }
}
