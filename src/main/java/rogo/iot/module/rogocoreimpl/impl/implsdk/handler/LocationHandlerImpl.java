/*
 * Reads locations from the local store and sends creation, edits and deletion to the cloud sync
 * API. Each cloud reply is turned into an IoTLocation for the caller's callback. The current
 * location is the stored one whose uuid matches the service's app location id. Update and delete
 * require the location to exist in the store and fail with -1 otherwise.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

public class LocationHandlerImpl implements LocationHandler {
    private final String TAG = "LocationHandlerImpl";
    private final RogoSmartAppService service;

    public LocationHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }

    @Override
    public IoTLocation getCurrentLocation() {
        try {
            // Any exception from the lookup is printed and turned into null, so callers can't tell
            // an error from a missing location.
            return RogoApp.dao().getItem(RogoLocation.class, IoTLocation.class, "uuid", service.getAppLocationIdInternal());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void createLocation(String label, String desc, final RequestCallback<IoTLocation> successStatus) {
        // No uuid is set here. The callback gets the cloud reply converted with blind(), not this
        // object.
        RogoLocation rogoLocation = new RogoLocation();
        rogoLocation.setLabel(label);
        rogoLocation.setDesc(desc);
        service.getCloudSyncApi().addLocation(rogoLocation, new RequestHttpCallback<RogoLocation>() {
            @Override
            public void onSuccess(RogoLocation rogoLocation) {
                successStatus.onSuccess(rogoLocation.blind());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                successStatus.onFailure(errorCode, message);
            }
        });
    }

    @Override
    public void updateLocation(String id, String label, String desc, final RequestCallback<IoTLocation> successStatus) {
        // The stored entity is edited in memory before the request, so this object's fields change
        // even if the cloud call then fails.
        RogoLocation rogoLocation = RogoApp.dao().getItem(RogoLocation.class, "uuid", id);
        if (rogoLocation != null) {
            rogoLocation.setLabel(label);
            rogoLocation.setDesc(desc);
            service.getCloudSyncApi().updateLocation(rogoLocation, new RequestHttpCallback<RogoLocation>() {
                @Override
                public void onSuccess(RogoLocation rogoLocation) {
                    // The callback gets the cloud's reply converted with blind(), not the object
                    // edited above.
                    successStatus.onSuccess(rogoLocation.blind());
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    successStatus.onFailure(errorCode, message);
                }
            });
        } else successStatus.onFailure(-1, "not found location in database");
    }

    @Override
    public IoTLocation get(String id) {
        ILogR.D(TAG, "get",id);
        return RogoApp.dao().getItem(RogoLocation.class, IoTLocation.class, "uuid", id);
    }

    @Override
    public Collection<IoTLocation> getAll() {

        try{
            // Any exception yields an empty list instead of propagating to the caller.
            return RogoApp.dao().getAll(RogoLocation.class, IoTLocation.class);
        }catch (Exception e){
            e.getMessage();
        }

        return new ArrayList<IoTLocation>();
    }

    @Override
    public void delete(String id, final RequestCallback<Boolean> successCallback) {
        RogoLocation rogoLocation = RogoApp.dao().getItem(RogoLocation.class, "uuid", id);
        if (rogoLocation != null) {
            // The stored entity is passed because deleteLocation takes the entity rather than the
            // id; success reports true.
            service.getCloudSyncApi().deleteLocation(rogoLocation, new RequestHttpCallback<RogoLocation>() {
                @Override
                public void onSuccess(RogoLocation rogoLocation) {
                    successCallback.onSuccess(true);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    successCallback.onFailure(errorCode, message);
                }
            });
        } else successCallback.onFailure(-1, "location item is not exist in database");
    }
}
