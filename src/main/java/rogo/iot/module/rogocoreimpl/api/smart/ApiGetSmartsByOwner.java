/*
 * Fetches the smarts that belong to one group, named by the uuid passed to the constructor.
 * urlBuilder places that uuid in the getbygroup path, and onResult parses the array reply into a
 * RogoSmart list.
 */
package rogo.iot.module.rogocoreimpl.api.smart;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;

public abstract class ApiGetSmartsByOwner extends RogoHttpGenericResponseGet<ArrayList<RogoSmart>> {
    public ApiGetSmartsByOwner(String uuid) {
        super(uuid);
    }


    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // For uuid "g" and key "k" this yields ROOTURL + "smart/getbygroup/g?key=k". The uuid is
        // read back from the base class.
        return String.format(CloudUrl.ROOTURL + "smart/getbygroup/%s?key=%s", getUuid(),rogoApiKey);
    }

    @Override
    protected void onResult(String result) {
        JsonUtils utils = new JsonUtils();
        onItemResponse(utils.fromJson(result,
                new TypeToken<ArrayList<RogoSmart>>() {}.getType()));

    }
}
