/*
 * Downloads the default IR data for one remote, chosen by three numbers, and decodes it into a map
 * from Integer keys to RogoIrData. The constructor stores the numbers, urlBuilder places them in
 * the path, and onResult hands the decoded map to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.infrared;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;

/*! \file ApiGetDefaultIrRemoteData.java
 *  \brief Program text tab: ApiGetDefaultIrRemoteData.java
 *
 *  Class ROGO framework API Download default IR remote data
 *
 *////////////////////////////////////////////////

public abstract class ApiGetDefaultIrRemoteData extends RogoHttpGenericResponseGet<HashMap<Integer, RogoIrData>> {
    
    /**
     * Only the constructor sets these values, and urlBuilder reads them, so the zero initializers
     * are always overwritten.
     */
    private int manufacture =0;
    private int deviceType = 0;
    private int rid = 0;    
    
    public ApiGetDefaultIrRemoteData(int manufacture, int deviceType, int rid) {
        this.manufacture = manufacture;
        this.deviceType = deviceType;
        this.rid = rid;
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // the API key is masked in the log output
        ILogR.D("ApiGetIrRemoteLibData; ", String.format("https://partner.vendor.example/3rd/tuya/data/%d/%d/%d?key=%s", manufacture, deviceType, rid, "***"));
        // The %d slots take manufacture, deviceType and rid in that order, so 3, 1, 5 with key K
        // ends in irremote/getdefault/3/1/5?key=K. Unlike the info request, rid is always in the
        // path, even when it is 0.
        return String.format(CloudUrl.ROOTURL + "irremote/getdefault/%d/%d/%d?key=%s",manufacture, deviceType, rid, rogoApiKey);
    }

    protected void onResult(String result) {
        // The TypeToken tells Gson to read the JSON object's string keys as Integer keys and its
        // values as RogoIrData. The cast is unchecked.
        HashMap<Integer, RogoIrData> infos = (HashMap<Integer, RogoIrData>) new JsonUtils().
                fromJson(result, new TypeToken<HashMap<Integer, RogoIrData>>() {
                }.getType());
        onItemResponse(infos);
    }
}
