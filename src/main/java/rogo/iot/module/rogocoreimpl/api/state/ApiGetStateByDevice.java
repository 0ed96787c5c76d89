/*
 * Requests the stored state of one device through a POST whose body is an empty JSON object, with
 * both the location id and the device id carried in the path.
 */
package rogo.iot.module.rogocoreimpl.api.state;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpPost;

/**
 * Get state data for one device
 */
public abstract class ApiGetStateByDevice  extends RogoHttpPost {
    private String locationId;
    private String deviceUuid;

    public ApiGetStateByDevice(String _locationId, String _deviceUuid) {
        super("{}");
        this.locationId = _locationId;
        this.deviceUuid = _deviceUuid;
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId,
                                String companyId) {
        // Location "L", device "D" and key "k" give ROOTURL + state/get/L/D?key=k.
        return String.format(CloudUrl.ROOTURL + "state/get/%s/%s?key=%s", locationId, deviceUuid, apiKey);
    }
}
