/*
 * Mirrors the smart layer for smart triggers: each cloud call through callApi is followed, on
 * success, by DAO writes, the caller's callback and an IoTEventNotify broadcast. Add and update
 * write a RogoSyncInfo row with type 12 keyed by trigger uuid, and remove deletes that row by the
 * same uuid and type. syncSmartTriggers replaces the local trigger table with the server list,
 * while syncSmartTrigger stores a single fetched trigger.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;
import java.util.Arrays;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.smarttrigger.ApiAddSmartTrigger;
import rogo.iot.module.rogocoreimpl.api.smarttrigger.ApiDeleteSmartTrigger;
import rogo.iot.module.rogocoreimpl.api.smarttrigger.ApiGetSmartTrigger;
import rogo.iot.module.rogocoreimpl.api.smarttrigger.ApiGetSmartTriggers;
import rogo.iot.module.rogocoreimpl.api.smarttrigger.ApiGetSmartTriggersByDevId;
import rogo.iot.module.rogocoreimpl.api.smarttrigger.ApiUpdateSmartTrigger;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

/**
 * Extends CloudSyncSmart, so deleteSmart's trigger cascade and these per-trigger calls work on the
 * same RogoSmartTrigger table.
 */
public abstract class CloudSyncSmartTrigger extends CloudSyncSmart {
    private final String TAG="CloudDbSmartTrigger";

    public void addSmartTrigger(final RogoSmartTrigger smartTrigger, final RequestHttpCallback<RogoSmartTrigger> requestHttpCallback) {
        callApi(new ApiAddSmartTrigger(getJsonUtils().toJson(smartTrigger)) {
            @Override
            protected void onItemResponse(RogoSmartTrigger rogoSmartTrigger) {
                // Here the sync record takes uuid and updatedAt from the response, as the server
                // assigns both. Type 12 marks trigger
                // records and is also used on update and remove.
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoSmartTrigger.getUuid(), 12, rogoSmartTrigger.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoSmartTrigger);

                requestHttpCallback.onSuccess(rogoSmartTrigger);
                broadcastActionEvent(IoTEventNotify.ESTEC, rogoSmartTrigger.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });

    }

    /**
     * The response is read as a raw string, not parsed into a trigger, so the caller's own object
     * is stamped, stored and returned.
     */
    public void updateSmartTrigger(final RogoSmartTrigger smartTrigger, final RequestHttpCallback<RogoSmartTrigger> requestHttpCallback) {
        // Logs the outgoing trigger as JSON before the request is sent.
        ILogR.D("updateSmartTrigger ", new JsonUtils().toJson(smartTrigger));
        callApi(new ApiUpdateSmartTrigger(getJsonUtils().toJson(smartTrigger)) {
            protected void onResult(String result) {
                // updatedAt is stamped from getCurrentTimeUTC on this side because no server
                // entity is available; that same value then goes into both the sync row and the
                // stored trigger.
                smartTrigger.setUpdatedAt(getCurrentTimeUTC());
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(smartTrigger.getUuid(), 12, smartTrigger.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(smartTrigger);
                requestHttpCallback.onSuccess(smartTrigger);
                // Logs the raw result next to the trigger's timeCfg array, printed with
                // Arrays.toString.
                ILogR.D("updateSmartTrigger ", result, Arrays.toString(smartTrigger.getTimeCfg()));
                broadcastActionEvent(IoTEventNotify.ESTEU, smartTrigger.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);

            }
        });

    }

    /**
     * Takes only the id, so after the cloud delete the local row is looked up to get an entity to
     * remove and return; requestHttpCallback may be null.
     */
    public void removeSmartTrigger(final String smartTriggerId, final RequestHttpCallback<RogoSmartTrigger> requestHttpCallback) {
        callApi(new ApiDeleteSmartTrigger(smartTriggerId) {
            protected void onResult(String result) {
                // The sync row is removed before the lookup, so it is dropped even when no local
                // trigger exists.
                RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY,
                        smartTriggerId, 12);
                RogoSmartTrigger rogoTrigger = RogoApp.dao().getItem(RogoSmartTrigger.class, "uuid", smartTriggerId);
                // With no local trigger for that uuid, neither the callback nor the broadcast
                // fires, so the caller hears nothing on that path.
                if (rogoTrigger != null) {
                    RogoApp.dao().removeItem(rogoTrigger);
                    if (requestHttpCallback != null) {
                        requestHttpCallback.onSuccess(rogoTrigger);
                    }
                    broadcastActionEvent(IoTEventNotify.ESTED, smartTriggerId);
                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                if (requestHttpCallback != null) {
                    requestHttpCallback.onFailure(code, errorMsg);
                }
            }
        });


    }

    /**
     * Stores the fetched trigger without a sync row or broadcast; syncRequest must not be null.
     */
    public void syncSmartTrigger(final String uuid, final RequestHttpCallback<RogoSmartTrigger> syncRequest) {
        callApi(new ApiGetSmartTrigger(uuid) {
            @Override
            protected void onItemResponse(RogoSmartTrigger rogoSmartTrigger) {
                RogoApp.dao().insertOrReplace(rogoSmartTrigger);
                syncRequest.onSuccess(rogoSmartTrigger);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                syncRequest.onFailure(code, errorMsg);
            }
        });

    }

    /**
     * 同步所有的SmartTrigger
     * @param successStatusCallback
     */
    public void syncSmartTriggers(final SuccessStatusCallback successStatusCallback) {
        callApi(new ApiGetSmartTriggers() {
            @Override
            protected void onItemResponse(ArrayList<RogoSmartTrigger> rogoSmartTriggers) {
                // Cleared only after the list arrives, so a failed request keeps the old triggers,
                // while an empty list empties the table.
                RogoApp.dao().clearDb(RogoSmartTrigger.class);
                for (RogoSmartTrigger rogoSmartTrigger : rogoSmartTriggers) {
                    RogoApp.dao().insertOrReplace(rogoSmartTrigger);
                }
                successStatusCallback.onSuccess();
            }

            @Override
            protected void onError(int code, String errorMsg) {
                successStatusCallback.onFailure(code, errorMsg);
            }
        });

    }

    /**
     * 同步设备相关的所有Smart的Trigger
     * @param deviceId
     * @param successStatusCallback
     */
    public void syncSmartTriggerByDevId(final String deviceId, final SuccessStatusCallback successStatusCallback) {
        callApi(new ApiGetSmartTriggersByDevId(deviceId) {
            @Override
            protected void onItemResponse(ArrayList<RogoSmartTrigger> rogoSmartTriggers) {

            }

            @Override
            protected void onError(int code, String errorMsg) {
                successStatusCallback.onFailure(code, errorMsg);
            }
        });
    }



}
