/*
 * Updates a device with a POST, sending the caller's parameter string as the body.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

public abstract class ApiUpdateDevice extends RogoHttpPost {

	public ApiUpdateDevice(String param) {
		super(param);
	}

	@Override
	protected String urlBuilder(String apikey, String endpont, String clientId, String messageId) {
		// The parameters are renamed here, but getPathNotify still gets the fourth, second and
		// third arguments, the same positions as in the other device requests.
		String url = String.format(CloudUrl.ROOTURL+"device/update?key=%s", apikey)+CloudUrl.getPathNotify(messageId,endpont,clientId);
		return url;
	}
}
