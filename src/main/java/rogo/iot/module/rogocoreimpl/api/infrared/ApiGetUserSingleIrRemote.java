/*
 * Fetches one user IR remote by uuid and decodes its data into a map from Integer keys to
 * RogoIrData, the same shape the default data request returns. The constructor hands the uuid to
 * the base class, and getUuid reads it back when the URL is built.
 */
package rogo.iot.module.rogocoreimpl.api.infrared;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;

/*! \file ApiGetUserSingleIrRemote.java
 *  \brief Program text tab: ApiGetUserSingleIrRemote.java
 *
 *  Class ROGO framework API Get single IR remote of user
 *
 *////////////////////////////////////////////////

public abstract class ApiGetUserSingleIrRemote extends RogoHttpGenericResponseGet<HashMap<Integer, RogoIrData>> {

    public ApiGetUserSingleIrRemote(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // With uuid "r1" and key "K" the path ends in irremote/get/r1?key=K, and no notify path is
        // appended.
        return String.format(CloudUrl.ROOTURL + "irremote/get/%s?key=%s", getUuid(), rogoApiKey);
    }

    protected void onResult(String result) {
        HashMap<Integer, RogoIrData> entity = (HashMap<Integer, RogoIrData>) new JsonUtils().
                fromJson(result, new TypeToken<HashMap<Integer, RogoIrData>>() {
                }.getType());
        onItemResponse(entity);
    }
}
