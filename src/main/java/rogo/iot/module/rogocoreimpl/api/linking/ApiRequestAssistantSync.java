/*
 * Posts a JSON body to the assistant request-sync endpoint; the static buildBody helper turns a
 * map of uuids to integers into that body.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;

public abstract class ApiRequestAssistantSync extends RogoHttpGenericResponsePost<String> {

    public static String buildBody(HashMap<String, Integer> syncMap) {
        JSONObject obj = new JSONObject();
        try {
            // Each map entry becomes one JSON member, so a map of "a1"->1 and "b2"->0 yields
            // {"a1":1,"b2":0}.
            for (String uuid: syncMap.keySet()) {
                obj.put(uuid, syncMap.get(uuid));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public  ApiRequestAssistantSync(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        // This logs the template with its unfilled %s, so the key itself never reaches the log.
        ILogR.D("ApiRequestAssistantSync ", CloudUrl.ROOTURL + "assistant/requestsync?key=%s");
        String auth = String.format(CloudUrl.ROOTURL + "assistant/requestsync?key=%s", key);
        auth += CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
        return auth;
    }
}
