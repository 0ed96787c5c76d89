/*
 * Creates a smart by posting a caller-built JSON body to the smart add endpoint. urlBuilder adds
 * the notify path suffix from app, MQTT endpoint and partner values to the keyed URL. onResult
 * parses the returned smart for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smart;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;

public abstract class ApiAddSmart extends RogoHttpGenericResponsePost<RogoSmart> {

    public ApiAddSmart(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The key query comes first, then the notify path built from appId, mqttEndpoint and
        // partnerId is appended as is.
        return String.format(CloudUrl.ROOTURL + "smart/add?key=%s", rogoApiKey) + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }

    @Override
    protected void onResult(String result) {
        JsonUtils utils = new JsonUtils();
        onItemResponse(utils.fromJson(result, RogoSmart.class));
    }
}
