/*
 * Keeps the local DAO store of linkings in step with the cloud and edits linkings through it. Each
 * public method builds an API request and hands it to callApi. Local writes and callbacks happen
 * only inside the request's response or error override, so results arrive asynchronously.
 * syncLinking wipes and refills the linking table, while add, credential update and refresh write
 * single records. disconnect removes a linking and then, through removeLinkedDevice, deletes one
 * by one the devices whose linkId points at it, each deletion starting only after the previous one
 * succeeds.
 */
package rogo.iot.module.rogocoreimpl.cloudsync.entities;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLinking;
import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;
import rogo.iot.module.rogocoreimpl.api.linking.ApiAddLinking;
import rogo.iot.module.rogocoreimpl.api.linking.ApiDeleteLinking;
import rogo.iot.module.rogocoreimpl.api.linking.ApiGetLinkings;
import rogo.iot.module.rogocoreimpl.api.linking.ApiLinkingRefreshToken;
import rogo.iot.module.rogocoreimpl.api.linking.ApiUpdateLinkingSpotifyCredentials;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;
import rogo.iot.module.rogocoreimpl.entity.RogoSyncInfo;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.LinkingExtraInfo;

public abstract class CloudSyncLinking extends CloudSyncSchedules {
    private String TAG = "CloudSyncLinking";

    /**
     * Fetches every linking and replaces the local table with them. On error the table is left
     * untouched and the failure goes straight to the callback.
     */
    public void syncLinking(final SuccessStatusCallback successStatusCallback) {

        callApi(new ApiGetLinkings() {
            @Override
            protected void onItemResponse(ArrayList<RogoLinking> linkings) {
                ILogR.D(TAG, "ApiGetLinkings: ", new JsonUtils().toJson(linkings));
                // Clearing before inserting drops linkings that no longer exist on the cloud. An
                // empty list leaves the table empty and still reports success.
                RogoApp.dao().clearDb(RogoLinking.class);

                for (RogoLinking rogoLinking : linkings) {
                    RogoApp.dao().insertOrReplace(rogoLinking);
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
     * The request body holds only service and authCode, while serviceId goes separately to the
     * ApiAddLinking constructor. A null authCode fails at once with code 1 and sends nothing.
     */
    public void addLinkingByAuthorizationCode(final String serviceId, int service, String authCode, final RequestHttpCallback<RogoLinking> requestHttpCallback) {
        if (authCode == null) {
            requestHttpCallback.onFailure(1, "Cannot find authentication code");
            return;
        }
        ILogR.D(TAG, "addLinkingByAuthorizationCode ", serviceId, service, authCode);

        JSONObject obj = new JSONObject();
        // If put throws, the exception is only logged and the request is still sent with whatever
        // fields were already added.
        try {
            obj.put("service", service);
            obj.put("authCode", authCode);
        } catch (Exception e) {
            e.printStackTrace();
            ILogR.D(TAG, "json put failure!!", e.getMessage());
        }
        ApiAddLinking apiAddLinking = new ApiAddLinking(serviceId, obj.toString()) {
            @Override
            protected void onItemResponse(RogoLinking rogoLinking) {

                // The sync record, keyed by the linking uuid with its updatedAt under type code
                // 20, is written before the linking itself.
                RogoApp.dao().insertOrReplace(new RogoSyncInfo(rogoLinking.getUuid(), 20, rogoLinking.getUpdatedAt()));
                RogoApp.dao().insertOrReplace(rogoLinking);
                requestHttpCallback.onSuccess(rogoLinking);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
                ILogR.D(TAG, "apiAddLinking onFailure ", code, errorMsg);

            }
        };

        callApi(apiAddLinking);
    }

    /**
     * Sends new credentials for a linking and optionally binds a device to it. Local records
     * change only when the reply has success true. A reply with success false is reported as
     * onSuccess(false), not as a failure.
     */
    public void updateLinkingSpotifyCredentials(final RogoLinking rogoLinking, final String credentials, final RogoDevice rogoDevice, final RequestHttpCallback<Boolean> requestHttpCallback) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("linkingId", rogoLinking.getUuid());
            obj.put("credentials", credentials);
            if (rogoDevice != null) {
                obj.put("deviceId", rogoDevice.getUuid());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ILogR.D(TAG, "json put failure!!", e.getMessage());
        }
        ApiUpdateLinkingSpotifyCredentials apiAddLinking = new ApiUpdateLinkingSpotifyCredentials(obj.toString()) {
            protected void onResult(String result) {
                try {
                    // getBoolean throws if the reply is not JSON or has no boolean success field,
                    // and the catch below then reports failure with code 1.
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.getBoolean("success")) {
                        // Creates the extra info on demand so the credentials always have a place
                        // to be stored.
                        if(rogoLinking.getExtraInfo() == null) {
                            rogoLinking.setExtraInfo(new LinkingExtraInfo());
                        }
                        rogoLinking.getExtraInfo().setCredentials(credentials);
                        RogoApp.dao().insertOrReplace(rogoLinking);

                        if(rogoDevice != null) {
                            // Marks the device as using this linking. The device's extra info is
                            // expected to be non-null here.
                            rogoDevice.getExtraInfo().setLinkingSpotifyId(rogoLinking.getUuid());
                            RogoApp.dao().insertOrReplace(rogoDevice);
                        }
                        requestHttpCallback.onSuccess(true);
                    } else {
                        requestHttpCallback.onSuccess(false);
                    }

                }catch (Exception e){
                    ILogR.D(TAG, "updateLinkingSpotifyCredentials parse failure ", e.getMessage());
                    requestHttpCallback.onFailure(1, String.valueOf(e.getMessage()));
                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
                ILogR.D(TAG, "apiAddLinking onFailure ", code, errorMsg);

            }
        };

        callApi(apiAddLinking);
    }


    /**
     * Deletes a linking on the cloud, removes it locally, then deletes every local device whose
     * linkId equals its uuid. Success fires only after the last device deletion, and the first
     * failing device stops the chain and reports its error.
     */
    public void disconnect(final String uuid, final SuccessStatusCallback successStatusCallback) {

        callApi(new ApiDeleteLinking(uuid) {

            protected void onResult(String result) {
                ILogR.D(TAG, result);
                RogoApp.dao().removeItem(RogoLinking.class, "uuid", uuid);
                Collection<RogoDevice> devices = RogoApp.dao().getItems(RogoDevice.class, "linkId", uuid);
                //remove all devices belonged to this linking from cloud
                if (devices != null) {
                    // Copying into an ArrayList gives removeLinkedDevice indexed access starting
                    // from position 0.
                    removeLinkedDevice(0, new ArrayList<>(devices), new RequestHttpCallback<RogoDevice>() {
                        @Override
                        public void onSuccess(RogoDevice rogoDevice) {
                            successStatusCallback.onSuccess();
                        }

                        @Override
                        public void onFailure(int errorCode, String message) {
                            successStatusCallback.onFailure(errorCode, message);
                        }
                    });
                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                successStatusCallback.onFailure(code, errorMsg);
            }
        });
    }

    /**
     * Deletes devices[pos] and recurses with pos + 1 from the success callback, so deletions run
     * strictly in sequence. With three devices, positions 0, 1 and 2 are deleted, then pos 3
     * reaches the size and reports onSuccess(null). An empty list succeeds at once. A failure at
     * any position stops the chain and leaves the later devices in place.
     */
    public void removeLinkedDevice(final int pos, final ArrayList<RogoDevice> devices, final RequestHttpCallback<RogoDevice> requestCallback) {
        if (pos >= devices.size()) {
            ILogR.D(TAG, "removeLinkedDevice: success ");
            requestCallback.onSuccess(null);
            return;
        }
        ILogR.D(TAG, "removeLinkedDevice: ", pos, devices.get(pos).getLabel());
        deleteDevice(devices.get(pos).getUuid(), new RequestHttpCallback<RogoDevice>() {
            @Override
            public void onSuccess(RogoDevice rogoDevice) {
                removeLinkedDevice(pos + 1, devices, requestCallback);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                requestCallback.onFailure(errorCode, message);
            }
        });
    }

    /**
     * The linking must exist locally; otherwise the call fails with code 1 and sends no request.
     * Refreshed info replaces the stored info only when the server returns some. The callback gets
     * the local linking either way, so a null reply hands back the old tokens.
     */
    public void refreshToken(final String linkingId, final RequestHttpCallback<IoTLinking> requestHttpCallback) {
        final RogoLinking rogoLinking = RogoApp.dao().getItem(RogoLinking.class, "uuid", linkingId);
        if (rogoLinking == null) {
            requestHttpCallback.onFailure(1, "Linking does not exist!");
            return;
        }
        callApi(new ApiLinkingRefreshToken(linkingId) {
            @Override
            protected void onItemResponse(IoTLinkingInfo linkingInfo) {
                if (linkingInfo != null) {
                    // Reads the access token from both the new and the stored info, so both are
                    // expected to be non-null here.
                    ILogR.D(TAG, "ApiLinkingRefreshToken: ", linkingInfo.getAccessToken().equals(rogoLinking.getLinkingInfo().getAccessToken()), "\n" + linkingInfo.getAccessToken(), "\n", rogoLinking.getLinkingInfo().getAccessToken());
                    rogoLinking.setLinkingInfo(linkingInfo);
                    RogoApp.dao().insertOrReplace(rogoLinking);
                }

                requestHttpCallback.onSuccess(rogoLinking);
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestHttpCallback.onFailure(code, errorMsg);
            }
        });
    }
}
