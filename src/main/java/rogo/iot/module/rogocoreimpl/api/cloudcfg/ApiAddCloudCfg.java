/*
 * Asks the cloud to generate a cloud config and hands back the string it returns. The JSON request
 * body goes to the base POST class, urlBuilder supplies the endpoint, and onResult turns the reply
 * into the item passed to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.cloudcfg;

import org.json.JSONObject;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;

public abstract class ApiAddCloudCfg extends RogoHttpGenericResponsePost<String>{

	private final String TAG="ApiAddCloudCfg";
	public ApiAddCloudCfg(String body) {
		super(body);
	}

	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		String url = String.format(CloudUrl.ROOTURL +"cloudconfig/generate?key=%s", apikey);
		return url;
	}

	protected void onResult(String json) {
		// A reply that is not valid JSON, or that lacks a string "code", is reported as
		// onError(-1, message) instead.
		try{
			JSONObject jsonObject = new JSONObject(json);
			String result = jsonObject.getString("code");
			onItemResponse(result);
		} catch (Exception e) {
			onError(-1, e.getMessage());
		}	
	}
}
