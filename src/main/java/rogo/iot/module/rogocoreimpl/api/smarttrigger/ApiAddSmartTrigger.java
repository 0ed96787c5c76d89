/*
 * Posts a new smart trigger to the cloud's smarttrigger/add endpoint and parses the JSON reply
 * into one RogoSmartTrigger, which it passes to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smarttrigger;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;

/**
 * Trigger add
 */
public abstract class ApiAddSmartTrigger extends RogoHttpGenericResponsePost<RogoSmartTrigger> {

    public ApiAddSmartTrigger(String body) {
        super(body);
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        // The notify suffix, built from company, MQTT endpoint and partner, follows the key query;
        // the read endpoints in this package leave it off.
        return String.format(CloudUrl.ROOTURL + "smarttrigger/add?key=%s", apiKey) + CloudUrl.getPathNotify(companyId, mqttEndpoint, partnerId);
    }

    protected void onResult(String result) {
        ILogR.D("ApiAddSmartTrigger", result);

        RogoSmartTrigger smartTrigger = new JsonUtils().fromJson(result, RogoSmartTrigger.class);
        onItemResponse(smartTrigger);
    }
}
