/*
 * Declares the user's locations, with direct lookups and callback-based create, update and delete.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

/**
 * Locations (homes) of the user.
 */
public interface LocationHandler {
    /**
     * Takes no arguments, unlike get, which needs an id.
     */
    IoTLocation getCurrentLocation();
    void createLocation(String label, String desc, RequestCallback<IoTLocation> successStatus);
    void updateLocation(String id, String label, String desc, RequestCallback<IoTLocation> successStatus);
    IoTLocation get(String id);
    Collection<IoTLocation> getAll();
    void delete(String id, RequestCallback<Boolean> successCallback);
}
