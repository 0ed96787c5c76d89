/*
 * Posts a new-location body to the keyed add endpoint with the notify suffix, logs the reply under
 * TAG, and parses it into a RogoLocation for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.location;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;

public abstract class ApiAddLocation extends RogoHttpGenericResponsePost<RogoLocation> {
    private final String TAG = "ApiAddLocation";

    public ApiAddLocation(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String url = CloudUrl.ROOTURL + String.format("location/add?key=%s", key);
        return url + CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
    }

    protected void onResult(String result) {
        ILogR.D(TAG,"onResult", result);
        // A single object is expected, so RogoLocation.class is passed directly, unlike the list
        // call, which needs a TypeToken for its element type.
        RogoLocation location = new JsonUtils().fromJson(result, RogoLocation.class);
        onItemResponse(location);
    }
}
