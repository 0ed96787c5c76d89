/*
 * Fetches infrared remotes and their key data from the cloud, both from the shared library and
 * from the user's own learned remotes, and stores them through the DAO. Each method hands a
 * request object to callApi, does its storing inside the success hook and then calls the caller
 * back; errors pass the HTTP code and message through. Library remotes arrive with their key codes
 * as a hex string, which is unpacked into an int array before storing. Learned remotes are
 * assembled from caller-supplied fields plus the keys of the returned IR data. None of these
 * methods clear a table first, so rows are only added or replaced.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocoreimpl.api.infrared.ApiDeleteUserIrRemote;
import rogo.iot.module.rogocoreimpl.api.infrared.ApiGetDefaultIrRemoteData;
import rogo.iot.module.rogocoreimpl.api.infrared.ApiGetDefaultIrRemoteInfo;
import rogo.iot.module.rogocoreimpl.api.infrared.ApiGetUserAllIrRemote;
import rogo.iot.module.rogocoreimpl.api.infrared.ApiGetUserSingleIrRemote;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;
import rogo.iot.module.utils.ByteUtil;

/**
 * Define Method Sync Data with Rogo Cloud Server
 */
public abstract class CloudSyncIrData extends CloudSyncBase {

    private final String TAG = "CloudDbIrData";

    public void deleteIrData(final String uuidIrData, final RequestHttpCallback<RogoIrRemote> deleteIrRemoteCallback){
        final RogoIrRemote rogoIrRemote = RogoApp.dao().getItem(RogoIrRemote.class, "uuid", uuidIrData);
        callApi(new ApiDeleteUserIrRemote(uuidIrData) {

            @Override
            protected void onResult(String resultString) {
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                deleteIrRemoteCallback.onFailure(httpCode, errorMsgApi);
            }
        });
    }

    /**
     * Sync default ir data of a remote from the ir library
     * @param manufacturer
     * @param deviceType
     * @param rid
     * @param syncDataCallback
     */
    public void syncIrRemoteData(final int manufacturer, final int deviceType, final int rid, final SuccessStatusCallback syncDataCallback) {
        ILogR.D(TAG, "syncUserIrRemotes");
        callApi(new ApiGetDefaultIrRemoteData(manufacturer, deviceType, rid) {
            @Override
            protected void onItemResponse(HashMap<Integer, RogoIrData> rogoIrDataHashMap) {
                // Only the map's values are stored and its Integer keys are not used. An empty map
                // stores nothing but still reports success.
                Collection<RogoIrData> rogoIrDataValues = rogoIrDataHashMap.values();
                for(RogoIrData rogoIrData : rogoIrDataValues){
                    RogoApp.dao().insertOrReplace(rogoIrData);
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
     * Sync ir remotes of the ir library for a manufacturer and device type
     * @param manufacturer
     * @param deviceType
     * @param syncDataCallback
     */
    public void syncIrRemoteLib(final int manufacturer, final int deviceType, final SuccessStatusCallback syncDataCallback) {
        // Delegates with rid fixed at 0, so both overloads share one request path.
        syncIrRemoteLib(manufacturer, deviceType, 0, syncDataCallback);
    }

    /**
     * Sync ir remotes of the ir library for a manufacturer and device type
     * @param manufacturer
     * @param deviceType
     * @param rid
     * @param syncDataCallback
     */
    public void syncIrRemoteLib(final int manufacturer, final int deviceType, final int rid, final SuccessStatusCallback syncDataCallback) {
        callApi(new ApiGetDefaultIrRemoteInfo(manufacturer, deviceType, rid) {
            @Override
            protected void onItemResponse(HashMap<Integer, RogoIrRemote> localRemoteArrayList) {
                Collection<RogoIrRemote> localRemotes = localRemoteArrayList.values();
                for(RogoIrRemote rogoIrRemote : localRemotes){
                    // key codes are packed as unsigned 16-bit values in the hex string
                    byte[] binaryData = ByteUtil.hexToBytes(rogoIrRemote.getIrcs());
                    // Two bytes make one key, so a hex string of 8 digits gives 4 bytes and 2
                    // keys, built from bytes 0 and 1 and from bytes 2 and 3. An odd byte count
                    // drops the last byte, because length/2 rounds down.
                    int[] irKeys = new int[binaryData.length/2];
                    for(int i = 0; i <irKeys.length; i++){
                        irKeys[i] = ByteUtil.getUShort(binaryData[i*2], binaryData[i*2+1]);
                    }
                    // The manufacturer from the arguments overrides whatever the server sent. ircs
                    // is cleared after decoding, so the stored row holds the keys array instead of
                    // the hex string.
                    rogoIrRemote.setMfr(manufacturer);
                    rogoIrRemote.setKeys(irKeys);
                    rogoIrRemote.setIrcs(null);
                    ILogR.D("syncIrRemoteLib ", "onItemResponse ",manufacturer,deviceType,rid,new JsonUtils().toJson(localRemoteArrayList));
                    RogoApp.dao().insertOrReplace(rogoIrRemote);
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
     * Builds the remote locally from the caller's uuid, rid, mfr, type and timestamps. Only the
     * key data comes from the server, and the user id comes from this sync object.
     */
    public void syncIrRemoteLearned(final String uuid, final int rid, final int mfr, final int devType, final String createdAt, final String updateAt, final RequestHttpCallback<RogoIrRemote> syncDeviceCallback){
        callApi(new ApiGetUserSingleIrRemote(uuid) {
            @Override
            protected void onItemResponse(HashMap<Integer, RogoIrData> irDatas) {
                // CloudSyncIrData.this picks the outer object's TAG, getJsonUtils and getUserId,
                // not any member of the same name in the anonymous request class.
                ILogR.D(CloudSyncIrData.this.TAG, "onItemResponse", CloudSyncIrData.this.getJsonUtils().toJson(irDatas));

                RogoIrRemote rogoIrRemote = new RogoIrRemote();
                rogoIrRemote.setUuid(uuid);
                rogoIrRemote.setUserId(CloudSyncIrData.this.getUserId());
                rogoIrRemote.setRid(rid);
                rogoIrRemote.setMfr(mfr);
                rogoIrRemote.setType(devType);
                rogoIrRemote.setCreatedAt(createdAt);
                rogoIrRemote.setUpdatedAt(updateAt);
                // keys has one slot per IR data entry, so three entries give a three-element
                // array. It is filled in HashMap iteration order rather than any order set by the
                // server.
                int[] keys = new int[irDatas.size()];
                int idx = 0;
                for(RogoIrData tmpIrData : irDatas.values()){
                    // Each IR data row is stored before the remote itself, so both are saved by
                    // the time onSuccess runs.
                    RogoApp.dao().insertOrReplace(tmpIrData);
                    keys[idx] = tmpIrData.getKey();
                    idx++;
                }
                rogoIrRemote.setKeys(keys);
                RogoApp.dao().insertOrReplace(rogoIrRemote);
                syncDeviceCallback.onSuccess(rogoIrRemote);
            }

            @Override
            protected void onError(int httpCode, String errorMsgApi) {
                syncDeviceCallback.onFailure(httpCode, errorMsgApi);
            }
        });
    }

    /**
     * Sync All Ir remotes (not include ir data) have on this User Account
     * @param syncDataCallback
     */
    public void syncUserIrRemotes(final SuccessStatusCallback syncDataCallback) {
        ILogR.D(TAG, "syncUserIrRemotes");
        callApi(new ApiGetUserAllIrRemote() {
            @Override
            protected void onItemResponse(ArrayList<RogoIrRemote> rogoIrRemotes) {
                // Remotes are upserted without clearing, so ones removed on the server stay in the
                // local store. Their IR data is not fetched here.
                for (RogoIrRemote rogoIrRemote : rogoIrRemotes) {
                    RogoApp.dao().insertOrReplace(rogoIrRemote);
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
