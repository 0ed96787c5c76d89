/*
 * Posts an edited location body to the keyed update endpoint with the notify suffix and parses the
 * returned JSON into a RogoLocation for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.location;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;

public abstract class ApiUpdateLocation extends RogoHttpGenericResponsePost<RogoLocation> {

    public ApiUpdateLocation(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String url = CloudUrl.ROOTURL + String.format("location/update?key=%s", key);
        url += CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
        return url;
    }

    protected void onResult(String result) {
        // The object handed on is built from the server reply, not from the posted body, so fields
        // the server fills in appear in it.
        RogoLocation location = new JsonUtils().fromJson(result, RogoLocation.class);
        onItemResponse(location);
    }
}
