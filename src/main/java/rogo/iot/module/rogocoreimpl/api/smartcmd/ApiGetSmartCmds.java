/*
 * Fetches every smart command for the API key and hands the parsed list to onItemResponse in one
 * call.
 */
package rogo.iot.module.rogocoreimpl.api.smartcmd;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;

public abstract class ApiGetSmartCmds extends RogoHttpGenericResponseGet<ArrayList<RogoSmartCmd>> {

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        String link = String.format(CloudUrl.ROOTURL + "smartcmd/get?key=%s", rogoApiKey);
        return link;
    }

    protected void onResult(String result) {
        // An anonymous TypeToken subclass keeps the ArrayList<RogoSmartCmd> element type at
        // runtime. Generic erasure would otherwise leave the parser with no element class for the
        // list entries.
        ArrayList<RogoSmartCmd> items = new JsonUtils().fromJson(result, new TypeToken<ArrayList<RogoSmartCmd>>() {
        }.getType());
        onItemResponse(items);
    }
}
