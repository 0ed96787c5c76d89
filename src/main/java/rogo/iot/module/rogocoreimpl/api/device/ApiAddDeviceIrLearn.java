/*
 * Adds an infrared-learned device with a caller-built JSON body and returns the one device the
 * reply describes.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;

public abstract class ApiAddDeviceIrLearn extends RogoHttpGenericResponsePost<RogoDevice>{
	public ApiAddDeviceIrLearn(String json) {
		super(json);
		// The body is logged when the object is built, before anything is sent.
		ILogR.D("ApiAddDeviceIrLearn ", json);
	}
	
	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		// The notify suffix is appended after the key, the same way as the other device requests
		// do it.
		String url = String.format(CloudUrl.ROOTURL+"device/addir?key=%s", apikey)+CloudUrl.getPathNotify(clientId,endpoint,cipherString);
		return url;
	}

	/**
	 * The reply is read as a single RogoDevice, not a list, and passed to onItemResponse.
	 */
	protected void onResult(String json) {
	    JsonUtils utils = new JsonUtils();
	    RogoDevice rogoDevice = utils.fromJson(json, RogoDevice.class);
	    onItemResponse(rogoDevice);
	}

}
