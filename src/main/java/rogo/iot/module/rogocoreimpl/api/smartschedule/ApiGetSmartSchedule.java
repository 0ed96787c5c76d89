/*
 * Fetches one schedule by uuid. It reports the schedule only when its ownerType is 11 and reports
 * a parse failure through onError.
 */
package rogo.iot.module.rogocoreimpl.api.smartschedule;

import org.json.JSONObject;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;

public abstract class ApiGetSmartSchedule extends RogoHttpGenericResponseGet<RogoSmartSchedule> {

    public ApiGetSmartSchedule(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The uuid is part of the path, and no notify path is added.
        String link = String.format(CloudUrl.ROOTURL + "schedule/get/%s?key=%s", getUuid(), rogoApiKey);
        return link;
    }

    protected void onResult(String result) {
        // An empty body triggers neither callback, so the caller hears nothing back.
        if (result.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getInt throws if ownerType is missing or not a number, which ends in onError.
                int ownerType = jsonObject.getInt("ownerType");
                //Only take new smart schedules (owner type 11)
                if (ownerType == 11) {
                    onItemResponse(new JsonUtils().fromJson(result, RogoSmartSchedule.class));
                }
            } catch (Exception e) {
                // The code -1 marks a local parse failure rather than a server status.
                onError(-1, e.getMessage());
            }
        }
    }
}
