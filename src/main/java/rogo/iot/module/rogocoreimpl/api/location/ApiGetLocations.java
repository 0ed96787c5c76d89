/*
 * Fetches the location list with a keyed GET and converts the JSON array reply into an ArrayList
 * of RogoLocation for onItemResponse, logging the URL and the reply under TAG.
 */
package rogo.iot.module.rogocoreimpl.api.location;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;

public abstract class ApiGetLocations extends RogoHttpGenericResponseGet<ArrayList<RogoLocation>> {
    public final String TAG = "ApiGetLocations";

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        // Unlike the add and update calls, no notify suffix is appended, so the URL is just
        // ROOTURL + "location/get?key=" followed by the key.
        String getLocationUrl = CloudUrl.ROOTURL + String.format("location/get?key=%s", key);
        ILogR.D(TAG,"urlBuilder", getLocationUrl);
        return getLocationUrl;
    }

    protected void onResult(String result) {
        ILogR.D(TAG, "onResult", result);
        // The TypeToken keeps the ArrayList<RogoLocation> element type for Gson, so each array
        // entry becomes a RogoLocation.
        ArrayList<RogoLocation> locations  = new JsonUtils().fromJson(result, new TypeToken<ArrayList<RogoLocation>>(){}.getType());
        onItemResponse(locations);
    }
}
