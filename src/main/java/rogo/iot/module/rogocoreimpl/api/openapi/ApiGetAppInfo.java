/*
 * Requests app info from the open API with a token, app key and secret. The constructor starts the
 * GET. onResult logs the raw reply, parses it into a RogoAppInfo for the subclass's onAppInfo, and
 * reports failures as onError(-1, message).
 */
package rogo.iot.module.rogocoreimpl.api.openapi;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoAppInfo;

public abstract class ApiGetAppInfo extends IoTHttpRequestQueue {

    private final String TAG = "ApiGetAppInfo";

    private final String URL_APP_INFO = CloudUrl.OPEN_API_ROOT_URL + "appsdk/get/appinfo";

    public ApiGetAppInfo(String token, String appKey, String appSecretKey) {
        get(URL_APP_INFO, token, appKey, appSecretKey);
    }

    @Override
    protected void onResult(String result) {
        try {
            // The raw response is logged before parsing, so it is still recorded when parsing
            // fails.
            ILogR.D(TAG, "onResult", result);
            onAppInfo(new JsonUtils().fromJson(result, RogoAppInfo.class));
        } catch (Exception ex) {
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onAppInfo(RogoAppInfo appInfo);
}
