/*
 * Abstract GET request typed to a single RogoLinking, built from a uuid handed to the generic GET
 * base; callers subclass it to receive results.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;

public abstract class ApiGetLinking extends RogoHttpGenericResponseGet<RogoLinking> {
    public ApiGetLinking(String uuid) {
        super(uuid);
    }

    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        return null;
    }

    protected void onResult(String result) {}
}
