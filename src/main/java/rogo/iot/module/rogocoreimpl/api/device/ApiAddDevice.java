/*
 * Adds devices in one POST and parses the reply into a device list. The caller passes the device
 * array as the request body and an option number that ends up in the URL; onResult decodes the
 * response and gives the list to onItemResponse.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;

public abstract class ApiAddDevice extends RogoHttpGenericResponsePost<ArrayList<RogoDevice>>{
	private final String TAG="ApiAddDevice";
	/**
	 * Set from the constructor before any URL is built, since urlBuilder reads it.
	 */
	int optionAddDevice=0;
	public ApiAddDevice(String arrdevice, int option) {
		super(arrdevice);
		optionAddDevice=option;
	}

	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		// With key k and option 1 this gives ROOTURL + "device/add?key=k&option=1", followed by
		// the getPathNotify suffix built from clientId, endpoint and cipherString in that order.
		String url = String.format(CloudUrl.ROOTURL+"device/add?key=%s&option=%d", apikey,optionAddDevice)+
				CloudUrl.getPathNotify(clientId,endpoint,cipherString);
		return url;
	}

	protected void onResult(String json) {
		ILogR.D(TAG,"onResult",json);
		JsonUtils utils = new JsonUtils();
		// The anonymous TypeToken subclass keeps the full generic type ArrayList<RogoDevice>, so
		// the elements are read as RogoDevice.
		ArrayList<RogoDevice> rogoDevices = utils.fromJson(json, new TypeToken<ArrayList<RogoDevice>>() {}.getType());
		onItemResponse(rogoDevices);
	}


}
