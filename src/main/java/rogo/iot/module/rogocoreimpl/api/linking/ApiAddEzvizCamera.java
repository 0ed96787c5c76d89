/*
 * Posts a request body to the cloud device-add endpoint for one partner and turns the JSON reply
 * into a RogoDevice passed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;

public abstract class ApiAddEzvizCamera extends RogoHttpGenericResponsePost<RogoDevice> {
    private final String partner;

    public ApiAddEzvizCamera(String body, String partner) {
        super(body);
        this.partner = partner;
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        // The partner is spliced straight after "add" with no separator, so partner "Cam" and key
        // "k1" give ROOTURL + "device/addCam?key=k1" before the notify suffix.
        String addUrl = CloudUrl.ROOTURL + String.format("device/add%s?key=%s", partner, key);
        return addUrl + CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
    }

    protected void onResult(String result) {
        RogoDevice device = new JsonUtils().fromJson(result,RogoDevice.class);
        onItemResponse(device);
    }
}
