/*
 * Reads a device's sensor log with a GET to sensorlog/{mac}, where the MAC address passed to the
 * superclass is read back through getUuid().
 */
package rogo.iot.module.rogocoreimpl.api.state;

import rogo.iot.module.rogocoreimpl.api.CloudUrl;
import rogo.iot.module.rogocoreimpl.app.http.RogoHttpGet;

/**
 * Sensor log of a device
 */
public abstract class ApiGetSensorLog extends RogoHttpGet {

    public ApiGetSensorLog(String macAddress) {
        super(macAddress);
    }

    @Override
    protected String urlBuilder(String apiKey, String mqttEndpoint, String partnerId, String companyId) {
        return String.format(CloudUrl.ROOTURL + "sensorlog/%s?key=%s", getUuid(), apiKey);
    }

}
