/*
 * Fetches every smart visible to the API key as a list. It uses the default constructor, so no
 * uuid is set. onResult parses the JSON array into RogoSmart objects for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smart;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;

public abstract class ApiGetSmarts extends RogoHttpGenericResponseGet<ArrayList<RogoSmart>> {

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        return String.format(CloudUrl.ROOTURL + "smart/get?key=%s", rogoApiKey);
    }

    @Override
    protected void onResult(String result) {
        JsonUtils utils = new JsonUtils();
        // The TypeToken keeps ArrayList<RogoSmart> at runtime, so the array elements become
        // RogoSmart instances and not generic maps.
        onItemResponse(utils.fromJson(result,
                new TypeToken<ArrayList<RogoSmart>>() {
                }.getType()));

    }
}
