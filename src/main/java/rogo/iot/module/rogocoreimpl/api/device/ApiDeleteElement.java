/*
 * Removes one element from a device with a POST whose body names the uuid and the element index.
 * It returns the device that the reply describes.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;

public abstract class ApiDeleteElement extends RogoHttpGenericResponsePost<RogoDevice> {
	private final String TAG="ApiDeleteElement";
	public ApiDeleteElement(String uuid, int element) {
		// The element index is written as a JSON number, so uuid a1 and element 2 give
		// {"uuid":"a1", "element":2}.
		super(String.format("{\"uuid\":\"%s\", \"element\":%d}", uuid, element));
	}
	
	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		String url = String.format(CloudUrl.ROOTURL+"device/removeelement?key=%s", apikey);
		// The notify suffix goes after the key query parameter, so the query string stays in the
		// same order.
		url += CloudUrl.getPathNotify(clientId,endpoint,cipherString);
		return url;
	}

	protected void onResult(String json) {
		// The raw reply is logged before it is parsed into a single RogoDevice.
		ILogR.D(TAG,"onResult",json);
		JsonUtils utils = new JsonUtils();
		RogoDevice rogoDevice = utils.fromJson(json, RogoDevice.class);
		onItemResponse(rogoDevice);
	}
}
