/*
 * Requests a token refresh for one linking by uuid, logs the raw reply, and turns it into an
 * IoTLinkingInfo passed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.linking;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;

public abstract class ApiLinkingRefreshToken extends RogoHttpGenericResponseGet<IoTLinkingInfo> {
    private String uuid;
    public ApiLinkingRefreshToken(String uuid) {
        this.uuid = uuid;
    }
    @Override
    protected String urlBuilder(String key, String mqttUrl, String partnerId, String appId) {
        // The uuid goes in the path, not the query: uuid "u1" with key "k" yields ROOTURL +
        // "linking/refreshtoken/u1?key=k", and the notify suffix then follows the key parameter.
        String getLocationUrl = CloudUrl.ROOTURL + String.format("linking/refreshtoken/%s?key=%s", uuid, key);
        getLocationUrl += CloudUrl.getPathNotify(appId, mqttUrl, partnerId);
        return getLocationUrl;
    }

    protected void onResult(String result) {
        ILogR.D("ApiLinkingRefreshToken ", "ApiLinkingRefreshToken: ", result);
        IoTLinkingInfo linking  = new JsonUtils().fromJson(result, IoTLinkingInfo.class);
        onItemResponse(linking);
    }
}
