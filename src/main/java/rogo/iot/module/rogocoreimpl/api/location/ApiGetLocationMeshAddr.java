/*
 * Asks the cloud for one location's mesh address: the uuid is wrapped in a small JSON body and
 * posted, and the reply's integer meshAddr is delivered through onMeshAddress instead of the
 * generic item callback.
 */
package rogo.iot.module.rogocoreimpl.api.location;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;

public abstract class ApiGetLocationMeshAddr extends RogoHttpGenericResponsePost<String> {

    public ApiGetLocationMeshAddr(String uuid) {
        // The static body template is set at class load, so it is ready here even though it is
        // declared below; uuid "u1" gives {"uuidLoc":"u1"}.
        super(String.format(body, uuid));
    }



    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        String locationMeshUrl = CloudUrl.ROOTURL + String.format("location/getmeshaddr?key=%s&option=%d", key, 0);
        locationMeshUrl += CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
        return locationMeshUrl;
    }

    protected void onResult(String result) {
        ILogR.D("ApiGetLocationMeshAddr", result);
        onItemResponse(result);
    }

    @Override
    protected void onItemResponse(String result) {
        // A reply that is not JSON or lacks an integer meshAddr lands in onError(-1, ...); the try
        // also spans onMeshAddress, so an exception from that callback is reported the same way.
        try {
            JSONObject jsonObject = new JSONObject(result);
            int meshAddress = jsonObject.getInt("meshAddr");
            onMeshAddress(meshAddress);
        } catch (Exception e) {
            onError(-1,"Wrong Json format");
        }
    }

    protected abstract void onMeshAddress(int meshAddress);

    private static final String body = "{\"uuidLoc\":\"%s\"}";
}
