/*
 * Sends the cloud-config read request as soon as an instance is created, with code and verifyId in
 * the JSON body.
 */
package rogo.iot.module.rogocoreimpl.api.cloudcfg;

import rogo.iot.module.cloudapi.http.IoTHttpRequestQueue;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;

public abstract class ApiGetCloudCfg extends IoTHttpRequestQueue{

	public ApiGetCloudCfg(String code, String verify) {
        String url = CloudUrl.ROOTURL +"cloudconfig/get";
        // For example, code c1 and verify v1 give {"code":"c1", "verifyId":"v1"}.
        String param = String.format("{\"code\":\"%s\", \"verifyId\":\"%s\"}", code, verify);
        post(url, param, null);
	}

}
