/*
 * Manages locations in the local DAO against the cloud and tracks which location the app currently
 * uses through getAppLocationId and setAppLocationId. Add, update and delete call the cloud first.
 * On success they write or remove the location and its sync record, notify the caller, then
 * broadcast an event carrying the location uuid. syncLocations replaces the whole location table
 * and syncLocation refreshes one entry, and both load each stored location's state through
 * RogoApp.loadLocationState.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.location.ApiAddLocation;
import rogo.iot.module.rogocoreimpl.api.location.ApiDeleteLocation;
import rogo.iot.module.rogocoreimpl.api.location.ApiGetLocation;
import rogo.iot.module.rogocoreimpl.api.location.ApiGetLocations;
import rogo.iot.module.rogocoreimpl.api.location.ApiUpdateLocation;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

public abstract class CloudSyncLocation extends CloudSyncGroupMember {
    private final String TAG = "CloudDbLocation";

    /**
     * Returns null when no app location id is set or the stored location is not in the table.
     */
    public RogoLocation getInstanceLocation() {
        return RogoApp.dao().getItem(RogoLocation.class, "uuid", getAppLocationId());
    }

    public void addLocation(final RogoLocation newRogoLocation, final RequestHttpCallback<RogoLocation> addLocationCallback) {
        callApi(new ApiAddLocation(getJsonUtils().toJson(newRogoLocation)) {
            @Override
            protected void onItemResponse(RogoLocation rogoLocation) {
                // The new location becomes the app location only when no current one can be
                // resolved, so adding a second location keeps the first as current.
                if (getInstanceLocation() == null) {
                    setAppLocationId(rogoLocation.getUuid());
                }
                // Location sync records use type code 3, the same code that deleteLocation
                // removes.
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoLocation.getUuid(), 3, rogoLocation.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoLocation);
                // The new location's state is loaded before the caller is told of success.
                RogoApp.loadLocationState(rogoLocation);
                addLocationCallback.onSuccess(rogoLocation);

                // The event goes out after the callback, so listeners see the location already
                // stored.
                broadcastActionEvent(IoTEventNotify.ELC, rogoLocation.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                addLocationCallback.onFailure(code, errorMsg);
            }
        });
    }

    public void updateLocation(final RogoLocation rogoLocationUpdate, final RequestHttpCallback<RogoLocation> updateLocationCallback) {
        callApi(new ApiUpdateLocation(getJsonUtils().toJson(rogoLocationUpdate)) {
            @Override
            protected void onItemResponse(RogoLocation rogoLocation) {
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoLocation.getUuid(), 3, rogoLocation.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoLocation);
                updateLocationCallback.onSuccess(rogoLocation);

                broadcastActionEvent(IoTEventNotify.ELU, rogoLocation.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                updateLocationCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * The callback may be null here, in which case only the local removal and the broadcast take
     * place.
     */
    public void deleteLocation(final RogoLocation rogoLocation, final RequestHttpCallback<RogoLocation> deleteLocationCallback) {
        callApi(new ApiDeleteLocation(rogoLocation.getUuid()) {
            protected void onResult(String result) {
                RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY, rogoLocation.getUuid(), 3);
                RogoApp.dao().removeItem(rogoLocation);
                // Clears the app location only if the deleted location was the current one.
                // Checking getAppLocationId() for null first keeps equals from being called on
                // null.
                if (getAppLocationId() != null && getAppLocationId().equals(rogoLocation.getUuid())) {
                    setAppLocationId(null);
                }

                if (deleteLocationCallback != null) {
                    deleteLocationCallback.onSuccess(rogoLocation);
                }
                broadcastActionEvent(IoTEventNotify.ELD, rogoLocation.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                if (deleteLocationCallback != null) {
                    deleteLocationCallback.onFailure(code, errorMsg);
                }
            }
        });
    }

    public void syncLocations(final SuccessStatusCallback syncDataCallback) {
        callApi(new ApiGetLocations() {
            @Override
            protected void onItemResponse(ArrayList<RogoLocation> locations) {
                // Wiping first drops locations the cloud no longer returns. Each returned location
                // is then stored and its state loaded.
                RogoApp.dao().clearDb(RogoLocation.class);

                for (RogoLocation rogoLocation : locations) {
                    RogoApp.dao().insertOrReplace(rogoLocation);
                    RogoApp.loadLocationState(rogoLocation);
                }

                if (syncDataCallback != null) {
                    syncDataCallback.onSuccess();
                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                if (syncDataCallback != null) {
                    syncDataCallback.onFailure(code, errorMsg);
                }
            }
        });
    }

    /**
     * Unlike the list sync, this neither clears the table nor writes a sync record; it only
     * replaces the one location and reloads its state.
     */
    public void syncLocation(String locationId, final RequestHttpCallback<RogoLocation> syncLocationCallback) {
        callApi(new ApiGetLocation(locationId) {
            @Override
            protected void onItemResponse(RogoLocation rogoLocation) {

                RogoApp.dao().insertOrReplace(rogoLocation);
                RogoApp.loadLocationState(rogoLocation);

                if (syncLocationCallback != null) {
                    syncLocationCallback.onSuccess(rogoLocation);
                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                if (syncLocationCallback != null) {
                    syncLocationCallback.onFailure(code, errorMsg);
                }
            }
        });
    }
}
