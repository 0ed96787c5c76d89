/*
 * Removes a cloud config, named by its code, with a POST whose body is built from that code alone.
 */
package rogo.iot.module.rogocoreimpl.api.cloudcfg;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

public abstract class ApiDeleteCloudConfig extends RogoHttpPost{

	public ApiDeleteCloudConfig(String code) {
		// For example, code abc gives the body {"code":"abc"}, sent to the base POST class.
		super(String.format("{\"code\":\"%s\"}", code));
	}
	
	@Override
	protected String urlBuilder(String apikey, String endpoint, String cipherString, String clientId) {
		String url = String.format(CloudUrl.ROOTURL+"cloudconfig/remove?key=%s", apikey);
		return url;
	}

}
