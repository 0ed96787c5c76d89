/*
 * Requests the states for a whole location by POSTing an empty JSON object to
 * state/get/{locationId}, which is the single-device path without the device segment.
 */
package rogo.iot.module.rogocoreimpl.api.state;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

/**
 * Get state data for devices on the same location
 */
public abstract class ApiGetStatesByLocation  extends RogoHttpPost {
    private String locationId;

    public ApiGetStatesByLocation(String _locationId) {
        super("{}");
        this.locationId = _locationId;
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId,
                                String companyId) {
        return String.format(CloudUrl.ROOTURL + "state/get/%s?key=%s", locationId, apiKey);
    }
}
