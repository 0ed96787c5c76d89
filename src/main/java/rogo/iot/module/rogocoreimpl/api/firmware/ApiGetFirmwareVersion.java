/*
 * Asks for the latest firmware version name with a POST body supplied by the caller.
 */
package rogo.iot.module.rogocoreimpl.api.firmware;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGenericResponsePost;

public abstract class ApiGetFirmwareVersion extends RogoHttpGenericResponsePost<String> {
	private final String TAG="ApiGetFirmwareVersion";
	public ApiGetFirmwareVersion(String param) {
		super(param);
	}
	
	@Override
	protected String urlBuilder(String apikey, String endpont, String cipherString, String clientId) {
		// Logs each time a URL is built.
		ILogR.D(TAG,"urldBuilder");
		// A fixed address that ignores all four arguments, including the API key, and always sends
		// from=device.
		String url = "https://device.iot-vendor.example/api/cloudconfig/getVerLatestName?from=device";
		return url;
	}
}
