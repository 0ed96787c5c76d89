/*
 * Fetches one location by uuid with a GET and parses the JSON reply into a RogoLocation for
 * onItemResponse, logging both the URL and the reply under TAG.
 */
package rogo.iot.module.rogocoreimpl.api.location;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;

public abstract class ApiGetLocation extends RogoHttpGenericResponseGet<RogoLocation> {
    private final String TAG = "ApiGetLocation";

    public ApiGetLocation(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        // getUuid comes from the base that received the constructor's uuid; uuid "u1" and key "k"
        // give ROOTURL + "location/get/u1?key=k", with no notify suffix.
        String getLocationUrl = CloudUrl.ROOTURL + String.format("location/get/%s?key=%s", getUuid(), key);
        ILogR.D(TAG,"urlBuilder", getLocationUrl);
        return getLocationUrl;
    }

    protected void onResult(String result) {
        ILogR.D(TAG,"onResult", result);
        RogoLocation location = new JsonUtils().fromJson(result, RogoLocation.class);
        onItemResponse(location);
    }
}
