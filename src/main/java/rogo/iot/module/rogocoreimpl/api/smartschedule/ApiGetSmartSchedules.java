/*
 * Fetches all schedules, keeps only those whose ownerType is 11, and reports them as one list
 * through onItemResponse. On the way it empties the local RogoSmartSchedule table. Any parse
 * failure is logged together with the raw body and reported through onError(-1, message).
 */
package rogo.iot.module.rogocoreimpl.api.smartschedule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;

public abstract class ApiGetSmartSchedules extends RogoHttpGenericResponseGet<ArrayList<RogoSmartSchedule>> {

    private final String TAG = "ApiGetSmartSchedules";

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        String link = String.format(CloudUrl.ROOTURL + "schedule/getAll?key=%s", rogoApiKey);
        return link;
    }

    protected void onResult(String result) {
        try {
            // If the body is not a JSON array, this throws before the local table is cleared, so
            // the stored schedules survive.
            JSONArray array = new JSONArray(result);
            ArrayList<RogoSmartSchedule> items = new ArrayList<RogoSmartSchedule>();
            //Clear all smartSchedule
            RogoApp.dao().clearDb(RogoSmartSchedule.class);
            ILogR.D(TAG, "onResult total", array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                ILogR.D(TAG, "onResult item", jsonObject.toString());
                int ownerType = jsonObject.getInt("ownerType");
                // For example, entries with owner types 11, 5 and 11 yield a list of two
                // schedules, and the type-5 entry is only logged.
                if (ownerType == 11) {
                    ILogR.D(TAG, "onResult start add new", i);
                    items.add(new JsonUtils().fromJson(jsonObject.toString(), RogoSmartSchedule.class));
                    ILogR.D(TAG, "onResult end add new", i);
                } else {
                    ILogR.D(TAG, "onResult start add old", i);

                    ILogR.D(TAG, "onResult end add old", i);

                }
            }
            // If no entry has owner type 11, this still fires with an empty list.
            onItemResponse(items);
        } catch (Exception e) {
            ILogR.D(TAG, "onResult", result);
            onError(-1, e.getMessage());
        }
    }
}
