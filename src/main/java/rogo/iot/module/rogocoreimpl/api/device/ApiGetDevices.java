/*
 * Fetches every device for the API key with a GET and passes the list decoded from the reply to
 * onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;

public abstract class ApiGetDevices extends RogoHttpGenericResponseGet<ArrayList<RogoDevice>>{

	public ApiGetDevices() {
		// No uuid is passed, because the URL selects devices by key alone.
		super();
	}

	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		// Unlike ApiGetDevice, there is no path segment and no type parameter.
		String url = String.format(CloudUrl.ROOTURL+"device/get?key=%s", apikey);
		return url;
	}

	protected void onResult(String json) {
		JsonUtils utils = new JsonUtils();
		// A TypeToken is used so that the JSON array becomes an ArrayList of RogoDevice.
		ArrayList<RogoDevice> rogoDevices = utils.fromJson(json, new TypeToken<ArrayList<RogoDevice>>() {}.getType());
		onItemResponse(rogoDevices);
	}

}
