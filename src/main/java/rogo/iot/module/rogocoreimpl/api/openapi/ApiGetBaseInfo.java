/*
 * Requests base info from the open API using only an app key and secret. Unlike the app info
 * request, the get overload used here takes no token. onResult logs the reply, parses it as
 * RogoBaseInfo for onListApiEndpoint, and maps any exception to onError(-1, message).
 */
package rogo.iot.module.rogocoreimpl.api.openapi;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoBaseInfo;

public abstract class ApiGetBaseInfo extends IoTHttpRequestQueue {

    private final String TAG = "ApiGetBaseInfo";

    private final String URL_BASE_INFO = CloudUrl.OPEN_API_ROOT_URL + "appsdk/get/baseinfo";

    public ApiGetBaseInfo(String appKey, String appSecretKey) {
        get(URL_BASE_INFO, appKey, appSecretKey);
    }

    @Override
    protected void onResult(String result) {
        try {
            ILogR.D(TAG, "onResult", result);
            // An exception from parsing or from the subclass callback is caught below and reported
            // with code -1.
            onListApiEndpoint(new JsonUtils().fromJson(result, RogoBaseInfo.class));
        } catch (Exception ex) {
            onError(-1, ex.getMessage());
        }
    }

    protected abstract void onListApiEndpoint(RogoBaseInfo baseInfo);
}
