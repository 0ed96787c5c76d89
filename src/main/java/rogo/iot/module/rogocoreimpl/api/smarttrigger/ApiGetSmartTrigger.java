/*
 * Fetches one smart trigger by id from smarttrigger/get/{id} and passes the parsed
 * RogoSmartTrigger to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smarttrigger;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;

/**
 * Trigger get by triggerId
 */
public abstract class ApiGetSmartTrigger extends RogoHttpGenericResponseGet<RogoSmartTrigger> {

    public ApiGetSmartTrigger(String triggerId) {
        super(triggerId);
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        // The id passed to the superclass constructor is read back through getUuid(); with id "t1"
        // and key "k" the URL ends in smarttrigger/get/t1?key=k, with no notify suffix.
        return String.format(CloudUrl.ROOTURL + "smarttrigger/get/%s?key=%s", getUuid(), apiKey);
    }

    protected void onResult(String result) {
        RogoSmartTrigger smartTrigger = new JsonUtils().fromJson(result, RogoSmartTrigger.class);
        onItemResponse(smartTrigger);
    }


}
