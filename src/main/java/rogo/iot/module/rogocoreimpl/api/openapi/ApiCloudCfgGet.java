/*
 * Posts a code and a verifyId to the open API cloud config endpoint. No app key or secret is
 * passed to the builder. The request is sent from the constructor. No onResult is declared here,
 * so handling the reply is left to the hierarchy.
 */
package rogo.iot.module.rogocoreimpl.api.openapi;

import okhttp3.Request;
import okhttp3.RequestBody;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;

public abstract class ApiCloudCfgGet extends IoTHttpRequestQueue {

    private final String URL_EXCHANGE_TOKEN = CloudUrl.OPEN_API_ROOT_URL + "cloudconfig/get";

    public ApiCloudCfgGet(String code, String verifyId) {
        Request.Builder builder = createBuilder(URL_EXCHANGE_TOKEN, null, null)
                .post(RequestBody.create(String.format("{\"code\":\"%s\", \"verifyId\":\"%s\"}", jsonEscape(code), jsonEscape(verifyId)), JSON));

        call(builder);
    }

    // Escapes backslashes and quotes so values cannot break out of the JSON string literal
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
