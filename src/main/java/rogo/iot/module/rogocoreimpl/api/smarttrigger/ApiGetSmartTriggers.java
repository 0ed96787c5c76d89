/*
 * Fetches the smart trigger list for the API key from smarttrigger/get and passes the parsed
 * ArrayList to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.smarttrigger;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;

/**
 * Trigger get list
 */

public abstract class ApiGetSmartTriggers extends RogoHttpGenericResponseGet<ArrayList<RogoSmartTrigger>> {


    /**
     * No constructor is declared, so the superclass no-argument constructor runs and the URL has
     * no id segment.
     */
    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        return String.format(CloudUrl.ROOTURL + "smarttrigger/get?key=%s", apiKey);
    }

    protected void onResult(String result) {
        // The anonymous TypeToken subclass captures ArrayList<RogoSmartTrigger> as a runtime Type,
        // which a plain class literal cannot express.
        ArrayList<RogoSmartTrigger> clientDeviceBean = new JsonUtils().fromJson(result,
                new TypeToken<ArrayList<RogoSmartTrigger>>() {
                }.getType());
        onItemResponse(clientDeviceBean);
    }
}
