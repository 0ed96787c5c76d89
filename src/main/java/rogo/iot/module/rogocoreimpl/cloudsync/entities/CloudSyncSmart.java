/*
 * Keeps the local DAO copy of smarts and smart commands in step with cloud calls made through
 * callApi. Each write method sends JSON or an id. Its response handler then stores the server's
 * entity and a RogoSyncInfo row keyed by uuid, with type 11 for smarts or 13 for commands. After
 * that it calls the caller's callback and broadcasts an IoTEventNotify code, and the delete paths
 * remove the same sync row by uuid and type. The plural sync methods replace a whole local table
 * with the server list, while the single-item sync methods store one entity without a sync row.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.smart.ApiAddSmart;
import rogo.iot.module.rogocoreimpl.api.smart.ApiDeleteSmart;
import rogo.iot.module.rogocoreimpl.api.smart.ApiGetSmart;
import rogo.iot.module.rogocoreimpl.api.smart.ApiGetSmarts;
import rogo.iot.module.rogocoreimpl.api.smart.ApiGetSmartsByOwner;
import rogo.iot.module.rogocoreimpl.api.smart.ApiUpdateSmart;
import rogo.iot.module.rogocoreimpl.api.smartcmd.ApiAddSmartCmd;
import rogo.iot.module.rogocoreimpl.api.smartcmd.ApiDeleteSmartCmd;
import rogo.iot.module.rogocoreimpl.api.smartcmd.ApiGetSmartCmd;
import rogo.iot.module.rogocoreimpl.api.smartcmd.ApiGetSmartCmds;
import rogo.iot.module.rogocoreimpl.api.smartcmd.ApiUpdateSmartCmd;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

/**
 * Abstract layer between CloudSyncLocation and CloudSyncSmartTrigger that adds smart and command
 * calls, relying on callApi, getJsonUtils and broadcastActionEvent from the classes above.
 */
public abstract class CloudSyncSmart extends CloudSyncLocation {
    private final String TAG="CloudDbSmart";

    /**
     * Sends the whole smart as JSON, but the stored copy and the sync row come from the response,
     * so uuid and updatedAt are whatever the server returns rather than what the caller passed.
     * requestHttpCallback must not be null, since both handlers call it directly.
     */
    public void addSmart(final RogoSmart rogoSmartAdd, final RequestHttpCallback<RogoSmart> requestHttpCallback) {
        callApi(new ApiAddSmart(getJsonUtils().toJson(rogoSmartAdd)) {
            @Override
            protected void onItemResponse(RogoSmart rogoSmart) {
                // Type 11 is the value paired with smart records here, in updateSmartLabel and in
                // deleteSmart, so the delete lookup by uuid and 11 finds this row.
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoSmart.getUuid(), 11, rogoSmart.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoSmart);

                requestHttpCallback.onSuccess(rogoSmart);
                // The broadcast comes after both DAO writes and after the callback.
                broadcastActionEvent(IoTEventNotify.ESMC, rogoSmart.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Builds a fresh RogoSmart with only uuid and label set, so the request carries just those
     * values; the full smart stored locally is the one the server sends back.
     */
    public void updateSmartLabel(final String smartId, final String label, final RequestHttpCallback<RogoSmart> requestHttpCallback) {
        final RogoSmart rogoSmartUpdate = new RogoSmart();
        rogoSmartUpdate.setUuid(smartId);
        rogoSmartUpdate.setLabel(label);
        callApi(new ApiUpdateSmart(getJsonUtils().toJson(rogoSmartUpdate)) {
            @Override
            protected void onItemResponse(RogoSmart rogoSmart) {
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoSmart.getUuid(), 11, rogoSmart.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoSmart);

                requestHttpCallback.onSuccess(rogoSmart);
                broadcastActionEvent(IoTEventNotify.ESMU, rogoSmart.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Works from the caller's RogoSmart, whose uuid selects both the cloud record and every local
     * row to drop. The result string is not read, and requestHttpCallback may be null here.
     */
    public void deleteSmart(final RogoSmart rogoSmart, final RequestHttpCallback<RogoSmart> requestHttpCallback) {
        callApi(new ApiDeleteSmart(rogoSmart.getUuid()) {
            protected void onResult(String result) {
                ILogR.D(TAG, "deleteSmart", rogoSmart.getUuid(), rogoSmart.getUpdatedAt());
                // Removes the sync row by entity id and type 11, matching what addSmart and
                // updateSmartLabel wrote.
                RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY,
                        rogoSmart.getUuid(), 11);

                RogoApp.dao().removeItem(rogoSmart);
                // Cascade: commands and triggers are matched by smartId and schedules by ownerId,
                // each equal to the smart's uuid, so the smart's children go with it in the local
                // DB.
                RogoApp.dao().removeItem(RogoSmartCmd.class, "smartId", rogoSmart.getUuid());
                RogoApp.dao().removeItem(RogoSmartTrigger.class, "smartId", rogoSmart.getUuid());
                RogoApp.dao().removeItem(RogoSmartSchedule.class, "ownerId", rogoSmart.getUuid());
                if (requestHttpCallback != null) {
                    requestHttpCallback.onSuccess(rogoSmart);
                }
                broadcastActionEvent(IoTEventNotify.ESMD, rogoSmart.getUuid());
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
     * Fetches one smart and stores it; unlike add and update, no RogoSyncInfo row is written and
     * no event is broadcast.
     */
    public void syncSmart(final String uuid, final RequestHttpCallback<RogoSmart> requestHttpCallback) {
        callApi(new ApiGetSmart(uuid) {
            @Override
            protected void onItemResponse(RogoSmart rogoSmart) {
                RogoApp.dao().insertOrReplace(rogoSmart);
                requestHttpCallback.onSuccess(rogoSmart);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    public void syncSmarts(final SuccessStatusCallback syncDataCallback) {
        callApi(new ApiGetSmarts() {
            @Override
            protected void onItemResponse(ArrayList<RogoSmart> rogoSmarts) {
                // The table is cleared only once the server list has arrived, so a failed call
                // leaves local smarts untouched, while an empty list leaves the table empty.
                RogoApp.dao().clearDb(RogoSmart.class);
                for (final RogoSmart rogoSmart : rogoSmarts) {
                    RogoApp.dao().insertOrReplace(rogoSmart);
                }
                syncDataCallback.onSuccess();
            }

            @Override
            protected void onError(int code, String errorMsg) {
                syncDataCallback.onFailure(code, errorMsg);
            }
        });
    }

    public void syncSmartByOwner(final String ownerId, final RequestHttpCallback<RogoSmart> requestHttpCallback){
        callApi(new ApiGetSmartsByOwner(ownerId) {
            @Override
            protected void onItemResponse(ArrayList<RogoSmart> responseData) { }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Same flow as addSmart but for commands, using sync type 13 and the ESMCC event.
     */
    public void addSmartCmd(final RogoSmartCmd rogoSmartCmdNew, final RequestHttpCallback<RogoSmartCmd> requestHttpCallback) {
        callApi(new ApiAddSmartCmd(getJsonUtils().toJson(rogoSmartCmdNew)) {
            @Override
            protected void onItemResponse(RogoSmartCmd rogoSmartCmd) {
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoSmartCmd.getUuid(), 13, rogoSmartCmd.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoSmartCmd);
                requestHttpCallback.onSuccess(rogoSmartCmd);
                broadcastActionEvent(IoTEventNotify.ESMCC, rogoSmartCmd.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * The response parameter shadows the method parameter of the same name, so the logged, stored
     * and returned values are the server's copy, not the caller's.
     */
    public void updateSmartCmd(final RogoSmartCmd rogoSmartCmd, final RequestHttpCallback<RogoSmartCmd> requestHttpCallback) {
        callApi(new ApiUpdateSmartCmd(getJsonUtils().toJson(rogoSmartCmd)) {
            @Override
            protected void onItemResponse(RogoSmartCmd rogoSmartCmd) {
                ILogR.D(TAG, "updateSmartCmd", rogoSmartCmd.getUuid(), rogoSmartCmd.getUpdatedAt());
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoSmartCmd.getUuid(), 13, rogoSmartCmd.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoSmartCmd);
                requestHttpCallback.onSuccess(rogoSmartCmd);
                broadcastActionEvent(IoTEventNotify.ESMCU, rogoSmartCmd.getUuid());

            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Deletes by uuid and, on a result, drops the sync row with type 13 and then the local
     * command; unlike deleteSmart, the callback here must be non-null.
     */
    public void removeSmartCmd(final RogoSmartCmd rogoSmartCmd, final RequestHttpCallback<RogoSmartCmd> requestHttpCallback) {
        callApi(new ApiDeleteSmartCmd(rogoSmartCmd.getUuid()) {
            protected void onResult(String result) {
                ILogR.D(TAG, "removeSmartCmd", rogoSmartCmd.getUuid(), rogoSmartCmd.getUpdatedAt());
                RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY,
                        rogoSmartCmd.getUuid(), 13);

                RogoApp.dao().removeItem(rogoSmartCmd);
                ILogR.D(TAG, "removeSmartCmdSuccess", rogoSmartCmd.getUuid(), rogoSmartCmd.getUpdatedAt());
                requestHttpCallback.onSuccess(rogoSmartCmd);
                broadcastActionEvent(IoTEventNotify.ESMCD, rogoSmartCmd.getUuid());
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    public void syncSmartCmd(final String uuid, final RequestHttpCallback<RogoSmartCmd> requestHttpCallback){
        callApi(new ApiGetSmartCmd(uuid) {
            @Override
            protected void onItemResponse(RogoSmartCmd rogoSmartCmd) {
                RogoApp.dao().insertOrReplace(rogoSmartCmd);
                requestHttpCallback.onSuccess(rogoSmartCmd);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Whole-table replace of commands in the same order as syncSmarts: clear after the list
     * arrives, insert each item, then signal success.
     */
    public void syncSmartCmds(final SuccessStatusCallback syncDataCallback) {
        callApi(new ApiGetSmartCmds() {
            @Override
            protected void onItemResponse(ArrayList<RogoSmartCmd> rogoSmartCmds) {
                RogoApp.dao().clearDb(RogoSmartCmd.class);
                for (RogoSmartCmd rogoScheduleCmd : rogoSmartCmds) {
                    RogoApp.dao().insertOrReplace(rogoScheduleCmd);
                }
                syncDataCallback.onSuccess();
            }

            @Override
            protected void onError(int code, String errorMsg) {
                syncDataCallback.onFailure(code, errorMsg);
            }
        });
    }



}
