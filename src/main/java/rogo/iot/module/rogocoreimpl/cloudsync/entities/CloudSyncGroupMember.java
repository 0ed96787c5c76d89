/*
 * Keeps local group-member rows in step with the cloud for update, delete and fetch. Each method
 * sends one request through callApi, writes to the DAO only in the success hook and then reports
 * to the caller; errors pass the HTTP code and message through unchanged. Updated members get a
 * RogoSyncInfo row with code 9 that removeGroupMember deletes again, so both methods must use the
 * same code. None of these methods touch the RogoApp cache or broadcast events, unlike the group
 * methods they inherit.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;

import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocoreimpl.api.groupmember.ApiDeleteGroupMember;
import rogo.iot.module.rogocoreimpl.api.groupmember.ApiGetGroupMember;
import rogo.iot.module.rogocoreimpl.api.groupmember.ApiGetGroupMembers;
import rogo.iot.module.rogocoreimpl.api.groupmember.ApiUpdateGroupMember;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoGroupMember;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;

/**
 * Define Method Sync Group Member Data with Rogo Cloud Server
 */
public abstract class CloudSyncGroupMember extends CloudSyncGroup {

    private final String TAG = "CloudDbGroupMember";

    /**
     * Call this api to update device member of a group
     * @param rogoGroupMemberUpdate
     * @param requestHttpCallback
     */
    public void updateGroupMember(RogoGroupMember rogoGroupMemberUpdate, final RequestHttpCallback<RogoGroupMember> requestHttpCallback) {
        callApi(new ApiUpdateGroupMember(getJsonUtils().toJson(rogoGroupMemberUpdate)) {
            @Override
            protected void onItemResponse(RogoGroupMember rogoGroupMember) {
                // The member returned by the server, not rogoGroupMemberUpdate, is what gets
                // stored, and its updatedAt stamps the sync record.
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoGroupMember.getUuid(), 9, rogoGroupMember.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoGroupMember);
                requestHttpCallback.onSuccess(rogoGroupMember);
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                requestHttpCallback.onFailure(httpCode, errorMsgApi);
            }
        });
    }

    /**
     * Remove Group member
     * @param rogoGroupMember
     * @param requestHttpCallback
     */
    public void removeGroupMember (final RogoGroupMember rogoGroupMember, final RequestHttpCallback<RogoGroupMember> requestHttpCallback){
        // Only the uuid is sent. The caller's own object is what gets removed locally and handed
        // back on success.
        callApi(new ApiDeleteGroupMember(rogoGroupMember.getUuid()) {
            @Override
            protected void onResult(String resultString) {
                // Unlike deleteGroup, a 404 is not special-cased here. A member already gone on
                // the server therefore stays in the local store, and the caller gets onFailure.
                RogoApp.dao().removeItem(rogoGroupMember);
                RogoApp.dao().removeItem(RogoSyncInfo.class, DaoConst.DAO_ENTITYID_ENTITY, rogoGroupMember.getUuid(), 9);
                requestHttpCallback.onSuccess(rogoGroupMember);
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                requestHttpCallback.onFailure(httpCode, errorMsgApi);
            }
        });
    }

    /**
     * Sync a Group member
     * @param uuid
     * @param syncGroupCallback
     */
    public void syncGroupMember(final String uuid, final RequestHttpCallback<RogoGroupMember> syncGroupCallback){
        // The uuid is supplied through the groupMemberUuid override below. A null callback is
        // allowed, and then results are only stored.
        callApi(new ApiGetGroupMember() {
            @Override
            protected void onItemResponse(RogoGroupMember rogoGroupMember) {
                RogoApp.dao().insertOrReplace(rogoGroupMember);
                // The callback is optional.
                if(syncGroupCallback != null) {
                    syncGroupCallback.onSuccess(rogoGroupMember);
                }
            }

            @Override
            protected String groupMemberUuid() {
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

    /**
     * Sync All Group member have on this User Account
     * @param syncDataCallback
     */
    public void syncGroupMembers(final SuccessStatusCallback syncDataCallback) {
        callApi(new ApiGetGroupMembers() {
            @Override
            protected void onItemResponse(ArrayList<RogoGroupMember> rogoGroupMembers) {
                // Clearing first makes the local table equal the server list, so an empty response
                // removes every member. No sync records are written here.
                RogoApp.dao().clearDb(RogoGroupMember.class);
                for(RogoGroupMember rogoGroupMember : rogoGroupMembers){
                    RogoApp.dao().insertOrReplace(rogoGroupMember);
                }
                syncDataCallback.onSuccess();
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                syncDataCallback.onFailure(httpCode, errorMsgApi);
            }
        });
    }
}
