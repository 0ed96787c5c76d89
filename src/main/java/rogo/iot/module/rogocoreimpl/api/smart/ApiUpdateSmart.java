/*
 * Updates a smart by posting a caller-built JSON body to the smart update endpoint. The URL
 * carries the API key and the notify path suffix. The updated smart in the reply is parsed and
 * passed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smart;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;

public abstract class ApiUpdateSmart extends RogoHttpGenericResponsePost<RogoSmart> {
    public ApiUpdateSmart(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // Builds the same URL shape as the add request, differing only in the update path segment.
        return  String.format(CloudUrl.ROOTURL + "smart/update?key=%s", rogoApiKey) + CloudUrl.getPathNotify(appId, mqttEndpoint, partnerId);
    }

    @Override
    protected void onResult(String result) {
        JsonUtils utils = new JsonUtils();
        onItemResponse(utils.fromJson(result, RogoSmart.class));
    }
}
