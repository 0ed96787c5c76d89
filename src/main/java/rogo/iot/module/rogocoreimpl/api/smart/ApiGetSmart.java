/*
 * Fetches one smart by uuid. The uuid given to the base constructor is read back through getUuid
 * to build the path. The JSON reply is parsed into a single RogoSmart for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smart;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;

public abstract class ApiGetSmart extends RogoHttpGenericResponseGet<RogoSmart> {

    public ApiGetSmart(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // For uuid "u" and key "k" this gives ROOTURL + "smart/get/u?key=k". The uuid is inserted
        // without URL encoding.
        return String.format(CloudUrl.ROOTURL + "smart/get/%s?key=%s", getUuid(), rogoApiKey);
    }

    @Override
    protected void onResult(String result) {
        JsonUtils utils = new JsonUtils();
        onItemResponse(utils.fromJson(result, RogoSmart.class));

    }
}
