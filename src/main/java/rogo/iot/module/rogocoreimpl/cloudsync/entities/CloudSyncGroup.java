/*
 * Mirrors group create, delete, rename and fetch calls against the cloud into the local store.
 * Each method wraps an API request object in callApi and does its local work inside the request's
 * response hooks, so the DAO, the RogoApp cache and any broadcast change only after the server
 * answers. On error, the caller's callback gets the HTTP code and message unchanged. Added and
 * updated groups also get a RogoSyncInfo row with code 2 and the group's updatedAt, and
 * deleteGroup removes the row with that same code, so all three methods must keep using one value.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocoreimpl.api.group.ApiAddGroup;
import rogo.iot.module.rogocoreimpl.api.group.ApiDeleteGroup;
import rogo.iot.module.rogocoreimpl.api.group.ApiGetGroup;
import rogo.iot.module.rogocoreimpl.api.group.ApiGetGroups;
import rogo.iot.module.rogocoreimpl.api.group.ApiUpdateGroup;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

/**
 * Define Method Sync Group Data with Rogo Cloud Server
 */
public abstract class CloudSyncGroup extends CloudSyncDevice {

    /**
     * Log tag, used in this class only by syncGroups.
     */
    private final String TAG = "CloudDbGroup";

    /**
     * Add group to cloud
     * @param newRogoGroup
     * @param addGroupCallback
     */
    public void addGroup(RogoGroup newRogoGroup, final RequestHttpCallback<RogoGroup> addGroupCallback){
        callApi(new ApiAddGroup(getJsonUtils().toJson(newRogoGroup)) {

            @Override
            protected void onItemResponse(RogoGroup rogoGroup) {
                // The group stored is the one the server returns, not newRogoGroup, so its uuid
                // and updatedAt come from the server. The sync record is written first, then the
                // cache, then the group row, and the caller hears of success before the EGC event
                // is broadcast.
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoGroup.getUuid(), 2, rogoGroup.getUpdatedAt()));
                RogoApp.loadCaching(rogoGroup);
                RogoApp.dao().insertOrReplace(rogoGroup);
                addGroupCallback.onSuccess(rogoGroup);
                broadcastActionEvent(IoTEventNotify.EGC, rogoGroup.getUuid());
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                addGroupCallback.onFailure(httpCode, errorMsgApi);
            }
        });
    }

    /**
     * Remove Group from Cloud
     * @param uuidGroup
     * @param deleteGroupCallback
     */
    public void deleteGroup(final String uuidGroup, final RequestHttpCallback<RogoGroup> deleteGroupCallback){

        callApi(new ApiDeleteGroup(uuidGroup) {

            @Override
            protected void onResult(String resultString) {
                // The local copy is looked up by uuid so that the caller and removeCaching get the
                // stored group. resultString is never read, which lets onError reuse this path by
                // passing null.
                RogoGroup rogoGroup = RogoApp.dao().getRemoveItem(RogoGroup.class, "uuid", uuidGroup);
                RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY, uuidGroup, 2);
                RogoApp.removeCaching(rogoGroup);
                deleteGroupCallback.onSuccess(rogoGroup);
                broadcastActionEvent(IoTEventNotify.EGD, uuidGroup);
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                // A 404 is taken to mean the group is already gone on the server, so the same
                // local cleanup and success callback run as for a normal delete; any other code
                // goes to onFailure.
                if(httpCode == 404){
                    onResult(null);
                }else{
                    deleteGroupCallback.onFailure(httpCode, errorMsgApi);
                }
            }
        });

    }

    /**
     * Update name and description of Group
     * @param uuid
     * @param label
     * @param desc
     * @param updateGroupCallback
     */
    public void updateGroupInfo(final String uuid, final String label, final String desc, final RequestHttpCallback<RogoGroup> updateGroupCallback){
        // Without a locally stored group nothing is sent and neither callback fires, so a caller
        // passing an unknown uuid gets no answer.
        final RogoGroup rogoGroup = RogoApp.dao().getItem(RogoGroup.class, "uuid", uuid);
        if(rogoGroup != null){
            // Only uuid, label and desc go in the request body. The stored group is changed after
            // the server accepts, so a failed call leaves local data untouched.
            callApi(new ApiUpdateGroup(getJsonUtils().toJson(new RogoGroup(uuid, label, desc))) {
                @Override
                protected void onResult(String resultString) {
                    rogoGroup.setLabel(label);
                    rogoGroup.setDesc(desc);
                    // updatedAt is taken from the local UTC clock when the response arrives, not
                    // from the server, and the same stamp goes into the sync record below.
                    rogoGroup.setUpdatedAt(getCurrentTimeUTC());
                    RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoGroup.getUuid(), 2, rogoGroup.getUpdatedAt()));
                    RogoApp.dao().insertOrReplace(rogoGroup);
                    updateGroupCallback.onSuccess(rogoGroup);
                    //Update Group Name to Rogo Assistant
                    checkNeedRequestSyncAssistant(16, rogoGroup.getLocationId(), rogoGroup.getUuid());
                    broadcastActionEvent(IoTEventNotify.EGU, rogoGroup.getUuid());
                }

                @Override
                protected void onError(int httpCode, String errorMsgApi) {
                    updateGroupCallback.onFailure(httpCode, errorMsgApi);
                }
            });
        }
    }

    /**
     * Sync All Groups have on this User Account
     * @param syncDataCallback
     */
    public void syncGroups(final SuccessStatusCallback syncDataCallback){
        ILogR.D(TAG, "syncGroups");
        callApi(new ApiGetGroups() {
            @Override
            protected void onItemResponse(ArrayList<RogoGroup> rogoGroups) {
                // The table is cleared before reinserting, so local groups become exactly the
                // server list: an empty list leaves no groups, while a failed request leaves the
                // table as it was. No RogoSyncInfo rows are written here.
                RogoApp.dao().clearDb(RogoGroup.class);
                for (RogoGroup rogoGroup:rogoGroups){
                    RogoApp.dao().insertOrReplace(rogoGroup);
                    RogoApp.loadCaching(rogoGroup);
                }
                syncDataCallback.onSuccess();
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                syncDataCallback.onFailure(httpCode, errorMsgApi);
            }
        });
    }

    /**
     * Sync a Group
     * @param uuid
     * @param syncGroupCallback
     */
    public void syncGroup(final String uuid, final RequestHttpCallback<RogoGroup> syncGroupCallback){
        // The uuid reaches the request through the groupId override below rather than through a
        // constructor argument. A null callback is allowed, and then the result is only stored.
        callApi(new ApiGetGroup() {
            @Override
            protected void onItemResponse(RogoGroup rogoGroup) {
                // Stored and cached as in addGroup, but without a sync record or a broadcast.
                RogoApp.dao().insertOrReplace(rogoGroup);
                RogoApp.loadCaching(rogoGroup);
                // The callback is optional.
                if(syncGroupCallback != null) {
                    syncGroupCallback.onSuccess(rogoGroup);
                }
            }

            @Override
            protected String groupId() {
                return uuid;
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                if(syncGroupCallback != null) {
                    syncGroupCallback.onFailure(httpCode, errorMsgApi);
                }
            }
        });
    }
}
