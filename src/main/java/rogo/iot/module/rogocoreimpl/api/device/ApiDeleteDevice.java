/*
 * Deletes a device by uuid through the base DELETE class. This class only provides the URL.
 */
package rogo.iot.module.rogocoreimpl.api.device;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpDelete;

public abstract class ApiDeleteDevice extends RogoHttpDelete {


	public ApiDeleteDevice(String uuid) {
		// The uuid is handed to the base delete request.
		super(uuid);
	}

	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		String url = String.format(CloudUrl.ROOTURL+"device/delete?key=%s", apikey);
		// The notify suffix comes from clientId, endpoint and cipherString, in that order.
		url += CloudUrl.getPathNotify(clientId,endpoint,cipherString);
		return url;
	}
}
