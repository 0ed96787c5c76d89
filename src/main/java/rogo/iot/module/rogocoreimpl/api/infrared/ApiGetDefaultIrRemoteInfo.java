/*
 * Downloads default IR remote information for a manufacturer and device type, optionally narrowed
 * by rid, and decodes it into a map from Integer keys to RogoIrRemote for onItemResponse. The
 * constructor fixes the three numbers that urlBuilder reads later.
 */
package rogo.iot.module.rogocoreimpl.api.infrared;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;

/*! \file ApiGetDefaultIrRemoteInfo.java
 *  \brief Program text tab: ApiGetDefaultIrRemoteInfo.java
 *
 *  Class ROGO framework API Download default IR remote information
 *
 *////////////////////////////////////////////////

public abstract class ApiGetDefaultIrRemoteInfo extends RogoHttpGenericResponseGet<HashMap<Integer, RogoIrRemote>> {

    private int manufacturer = 0;
    private int deviceType = 0;
    private int rid = 0;

    public ApiGetDefaultIrRemoteInfo(int manufacturer, int deviceType, int rid) {
        this.manufacturer = manufacturer;
        this.deviceType = deviceType;
        this.rid = rid;
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The rid segment is added only when rid is positive. For example, 3, 1, 5 with key K
        // gives irremote/getinfo/3/1/5?key=K, while a rid of 0 or less gives
        // irremote/getinfo/3/1?key=K.
        if (rid > 0)
            return String.format(CloudUrl.ROOTURL + "irremote/getinfo/%d/%d%s?key=%s", manufacturer, deviceType, "/"+rid, rogoApiKey);
        else
            return String.format(CloudUrl.ROOTURL + "irremote/getinfo/%d/%d%s?key=%s", manufacturer, deviceType, "",rogoApiKey);
    }

    protected void onResult(String result) {
        // The TypeToken keeps the generic map type so that each value becomes a RogoIrRemote. The
        // cast is unchecked.
        HashMap<Integer, RogoIrRemote> infos = (HashMap<Integer, RogoIrRemote>) new JsonUtils().
                fromJson(result, new TypeToken<HashMap<Integer, RogoIrRemote>>() {
                }.getType());
        onItemResponse(infos);
    }
}
