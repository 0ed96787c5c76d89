/*
 * Requests the token that lets the SDK report to Google's HomeGraph for this user, from the
 * production host or the staging host. The response body is parsed into a HomegraphToken and
 * passed to onItemResponse. Subclasses supply the handlers.
 */
package rogo.iot.module.rogocoreimpl.api.voice.googleassistant;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.HomegraphToken;

/**
 * Fetches the token used to report to Google's HomeGraph for this user.
 */
public abstract class ApiGAGetTokenReport extends RogoHttpGenericResponseGet<HomegraphToken> {
    private final String TAG = "ApiGAGetTokenReport";

    @Override
    protected String urlBuilder(String rogoApiKey, String mqttEndpoint, String partnerId, String appId) {
        // The staging host is used unless the SDK was started for production.
        return String.format(SmartSdk.isProductionVersion ? CloudUrl.URL_GET_HOMEGRAPH_TOKEN : CloudUrl.URL_GET_HOMEGRAPH_TOKEN_STAGGING, rogoApiKey);
    }

    @Override
    protected void onResult(String result) {
        ILogR.D(TAG, "onResult");
        HomegraphToken token;
        try {
            token = new JsonUtils().fromJson(result, HomegraphToken.class);
        } catch (Exception ex) {
            // A body that Gson cannot parse throws and is reported as error code -1. The return
            // keeps onItemResponse from running. A null body parses to null and so reaches
            // onItemResponse as null.
            onError(-1, ex.getMessage());
            return;
        }
        onItemResponse(token);
    }
}
