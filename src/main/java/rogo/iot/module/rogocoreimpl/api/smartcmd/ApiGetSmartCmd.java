/*
 * Fetches one smart command by uuid and parses the reply into a RogoSmartCmd for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smartcmd;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;

public abstract class ApiGetSmartCmd extends RogoHttpGenericResponseGet<RogoSmartCmd> {

    private final String TAG = "ApiGetSmartCmd";

    public ApiGetSmartCmd(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The uuid sits in the path, as in smartcmd/get/<uuid>?key=<key>. Unlike the add, update
        // and delete calls, no notify path is appended.
        String link = String.format(CloudUrl.ROOTURL + "smartcmd/get/%s?key=%s", getUuid(), rogoApiKey);
        return link;
    }

    protected void onResult(String result) {
        RogoSmartCmd item = new JsonUtils().fromJson(result, RogoSmartCmd.class);
        onItemResponse(item);
    }
}
