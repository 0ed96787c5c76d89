/*
 * Fetches one device by uuid with a GET and parses the reply into a RogoDevice for onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponseGet;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;

public abstract class ApiGetDevice extends RogoHttpGenericResponseGet<RogoDevice> {

	public ApiGetDevice(String uuid) {
		super(uuid);
	}

	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		// The uuid goes in the path and type is fixed at 0, so uuid d1 and key k give ROOTURL +
		// "device/get/d1?key=k&type=0". No notify suffix is added.
		String url = String.format(CloudUrl.ROOTURL+"device/get/%s?key=%s&type=%d", getUuid(), apikey, 0);
		return url;
	}

	protected void onResult(String json) {
		// One device object is expected, not a list.
		JsonUtils utils = new JsonUtils();
		RogoDevice rogoDevice = utils.fromJson(json, RogoDevice.class);
	    onItemResponse(rogoDevice);
	}

}
