/*
 * Fetches the linking list with a keyed GET plus the notify suffix and converts the JSON array
 * reply into an ArrayList of RogoLinking for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;

public abstract class ApiGetLinkings extends RogoHttpGenericResponseGet<ArrayList<RogoLinking>> {
    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String getUrl = CloudUrl.ROOTURL + String.format("linking/get?key=%s", key);
        getUrl += CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
        return getUrl;
    }

    protected void onResult(String result) {
        ILogR.D("ApiGetLinkings ", "OnResult: ", result);
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds a RogoLinking for each array entry instead of generic maps.
        ArrayList<RogoLinking> linkings  = new JsonUtils().fromJson(result, new TypeToken<ArrayList<RogoLinking>>(){}.getType());
        onItemResponse(linkings);
    }
}
