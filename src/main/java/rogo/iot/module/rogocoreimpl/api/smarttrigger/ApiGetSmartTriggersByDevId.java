/*
 * Lists the smart triggers linked to one device by calling smarttrigger/getbydevice/{deviceId} and
 * passing the parsed ArrayList to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smarttrigger;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;

/**
 * Triggers get by deviceId
 */
public abstract class ApiGetSmartTriggersByDevId extends RogoHttpGenericResponseGet<ArrayList<RogoSmartTrigger>> {

    public ApiGetSmartTriggersByDevId(String deviceId) {
        super(deviceId);
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        // The device id given to the constructor is read back through getUuid(); for device "d9"
        // and key "k" the URL ends in getbydevice/d9?key=k.
        return String.format(CloudUrl.ROOTURL + "smarttrigger/getbydevice/%s?key=%s", getUuid(), apiKey);
    }

    protected void onResult(String result) {
        // The TypeToken carries the generic list type, so each entry of the JSON array becomes a
        // RogoSmartTrigger.
        ArrayList<RogoSmartTrigger> bleDevice = new JsonUtils().fromJson(result, new TypeToken<ArrayList<RogoSmartTrigger>>() {
        }.getType());
        onItemResponse(bleDevice);
    }


}
