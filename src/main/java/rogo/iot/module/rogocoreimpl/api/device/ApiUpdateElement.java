/*
 * Updates one element of a device with a POST and returns the device that the reply describes.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;

public abstract class ApiUpdateElement extends RogoHttpGenericResponsePost<RogoDevice> {
	private final String TAG="ApiUpdateElement";

	public ApiUpdateElement(String uuid, int element, String elementInfo) {
		// elementInfo is inserted without quotes, so it must already be JSON. Uuid a1, element 0
		// and {"n":1} give {"uuid":"a1", "element":0, "elementInfo":{"n":1} }.
		super(String.format("{\"uuid\":\"%s\", \"element\":%d, \"elementInfo\":%s }", uuid, element, elementInfo));
	}

	@Override
	protected String urlBuilder(String apiKey, String endpoint, String cipherString, String clientId) {
		String url = String.format(CloudUrl.ROOTURL+"device/updateelement?key=%s", apiKey);
		// The notify suffix is added after the key.
		url += CloudUrl.getPathNotify(clientId,endpoint,cipherString);
		return url;
	}
	protected void onResult(String json) {
		// The reply is read as a single RogoDevice and passed to onItemResponse.
		JsonUtils utils = new JsonUtils();
		RogoDevice rogoDevice = utils.fromJson(json, RogoDevice.class);
		onItemResponse(rogoDevice);
	}
}
