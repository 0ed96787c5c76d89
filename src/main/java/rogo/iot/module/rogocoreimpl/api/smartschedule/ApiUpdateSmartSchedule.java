/*
 * Asks the cloud to update a smart schedule. The JSON body goes to the POST base class, and the
 * URL carries the API key plus the notify path. The reply is parsed into the updated
 * RogoSmartSchedule and passed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smartschedule;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;

public abstract class ApiUpdateSmartSchedule extends RogoHttpGenericResponsePost<RogoSmartSchedule> {

    public ApiUpdateSmartSchedule(String jsonDataPost) {
        super(jsonDataPost);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        String link = String.format(CloudUrl.ROOTURL + "schedule/update?key=%s", rogoApiKey);
        link += CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
        return link;
    }

    protected void onResult(String result) {
        RogoSmartSchedule item = new JsonUtils().fromJson(result, RogoSmartSchedule.class);
        onItemResponse(item);
    }
}
