/*
 * Handles smart schedules against the cloud, keeping the local DAO and per-schedule sync records
 * in step. Each operation sends its request through callApi. On a response it stores or removes
 * the schedule, records or drops its sync info under type code 5, calls back, then broadcasts an
 * IoTEventNotify event with the schedule uuid. syncSmartSchedules replaces every stored schedule,
 * while syncSmartSchedule refreshes a single one.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.smartschedule.ApiAddSmartSchedule;
import rogo.iot.module.rogocoreimpl.api.smartschedule.ApiDeleteSmartSchedule;
import rogo.iot.module.rogocoreimpl.api.smartschedule.ApiGetSmartSchedule;
import rogo.iot.module.rogocoreimpl.api.smartschedule.ApiGetSmartSchedules;
import rogo.iot.module.rogocoreimpl.api.smartschedule.ApiUpdateSmartSchedule;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

public abstract class CloudSyncSchedules extends CloudSyncSmartTrigger {
    private final String TAG = "CloudDbSchedules";

    /**
     * Changes the passed schedule before serialising it, stamping it with the current endpoint and
     * app location id so the request carries them.
     */
    public void addSmartSchedule(final RogoSmartSchedule smartSchedule, final RequestHttpCallback<RogoSmartSchedule> requestHttpCallback) {
        smartSchedule.setEndpoint(getEndpoint());
        smartSchedule.setLocationId(getAppLocationId());
        callApi(new ApiAddSmartSchedule(getJsonUtils().toJson(smartSchedule)) {
            @Override
            protected void onItemResponse(RogoSmartSchedule rogoSmartSchedule) {
                // The server's copy, not the argument, is stored, so fields such as uuid and
                // updatedAt come from the response.
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoSmartSchedule.getUuid(), 5, rogoSmartSchedule.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoSmartSchedule);
                requestHttpCallback.onSuccess(rogoSmartSchedule);
                broadcastActionEvent(IoTEventNotify.ESCC, rogoSmartSchedule.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });

    }


    public void updateSmartSchedule(final RogoSmartSchedule updateSchedule, final RequestHttpCallback<RogoSmartSchedule> requestHttpCallback) {
        callApi(new ApiUpdateSmartSchedule(getJsonUtils().toJson(updateSchedule)) {
            @Override
            protected void onItemResponse(RogoSmartSchedule rogoSmartSchedule) {
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoSmartSchedule.getUuid(), 5, rogoSmartSchedule.getUpdatedAt()));
                // Logs the argument's uuid and updatedAt, which can differ from the server copy
                // stored next.
                ILogR.D(TAG, "updateSmartSchedule", updateSchedule.getUuid(), updateSchedule.getUpdatedAt());
                RogoApp.dao().insertOrReplace(rogoSmartSchedule);
                requestHttpCallback.onSuccess(rogoSmartSchedule);
                broadcastActionEvent(IoTEventNotify.ESCU, rogoSmartSchedule.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Success is reported even when the schedule is not stored locally, in which case the callback
     * receives null. The deleted event is broadcast in both cases.
     */
    public void removeSmartSchedule(final String uuid, final RequestHttpCallback<RogoSmartSchedule> requestHttpCallback) {
        callApi(new ApiDeleteSmartSchedule(uuid) {
            protected void onResult(String result) {
                // The sync record is removed by uuid and type 5 before the schedule lookup, so it
                // goes even when the schedule row is absent.
                RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY, uuid, 5);
                RogoSmartSchedule rogoSchedule = RogoApp.dao().getItem(RogoSmartSchedule.class, "uuid", uuid);
                if (rogoSchedule != null) {
                    ILogR.D(TAG, "removeSmartSchedule", rogoSchedule.getUuid(), rogoSchedule.getUpdatedAt());
                    RogoApp.dao().removeItem(rogoSchedule);
                    requestHttpCallback.onSuccess(rogoSchedule);
                } else {
                    requestHttpCallback.onSuccess(null);
                }
                broadcastActionEvent(IoTEventNotify.ESCD, uuid);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    public void syncSmartSchedules(final SuccessStatusCallback syncDataCallback) {
        callApi(new ApiGetSmartSchedules() {
            @Override
            protected void onItemResponse(ArrayList<RogoSmartSchedule> rogoSmartSchedules) {
                // Clearing first makes schedules deleted on the cloud vanish locally. No sync
                // records are written during this full sync.
                RogoApp.dao().clearDb(RogoSmartSchedule.class);

                for (RogoSmartSchedule rogoSmartSchedule : rogoSmartSchedules) {
                    RogoApp.dao().insertOrReplace(rogoSmartSchedule);
                }
                syncDataCallback.onSuccess();
            }

            @Override
            protected void onError(int code, String errorMsg) {
                syncDataCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Overwrites the one stored schedule with the server copy, without touching sync records or
     * broadcasting an event.
     */
    public void syncSmartSchedule(String uuid, final RequestHttpCallback<RogoSmartSchedule> syncScheduleCallback) {
        callApi(new ApiGetSmartSchedule(uuid) {
            @Override
            protected void onItemResponse(RogoSmartSchedule rogoSmartSchedule) {
                RogoApp.dao().insertOrReplace(rogoSmartSchedule);
                syncScheduleCallback.onSuccess(rogoSmartSchedule);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                syncScheduleCallback.onFailure(code, errorMsg);
            }
        });
    }
}
