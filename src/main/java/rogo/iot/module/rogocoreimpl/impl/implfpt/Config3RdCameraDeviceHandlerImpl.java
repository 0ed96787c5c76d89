/*
 * Links a third-party camera to the user's account and hands out its streaming credentials, doing
 * real work only for the "ezviz" type. Both public entry points first fetch partner account info
 * from the cloud through service.onGetTokenForApiRequest, parse it into an IoT3rdCameraInfo and
 * reject it if expired. startConfig then chains a second request that posts a locally built
 * RogoDevice with the camera's serial and validate code. On success it stores the server's device
 * in the local DAO and cache. The latest raw account response is also written to AppPref under
 * userInfoKey.
 */
package rogo.iot.module.rogocoreimpl.impl.implfpt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;
import rogo.iot.module.rogocoreimpl.api.linking.ApiAddEzvizCamera;
import rogo.iot.module.rogocoreimpl.api.linking.ApiGetPartnerUserExtraInfo;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.entity.RogoCdev;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.share.common.define.IoTDevProtocol;

/**
 * Adds third-party cameras and fetches their streaming credentials. Only the "ezviz" type does any
 * work here; "fpt" fails with code -1 "not supported" and other types with code -1.
 */
public class Config3RdCameraDeviceHandlerImpl implements Config3rdCameraDeviceHandler {
    private static final String TAG = "Config3rdCameraHandlerImpl";
    /**
     * AppPref key for the raw account response; requestEzvizCamInfo overwrites it on every
     * successful request, even when parsing then fails.
     */
    private final String userInfoKey = "ezviz_user_info";
    private RogoSmartAppService service;
    /**
     * Type strings are matched with case-sensitive equals, so "EZVIZ" falls through to the
     * unsupported-manufacturer branch.
     */
    private static final String EZVIZ = "ezviz";
    private static final String FPT = "fpt";

    public Config3RdCameraDeviceHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }

    @Override
    public void startConfig(String thirdCamType, String deviceSerial, String validateCode, String verifyCode, String label, IoTGroup ioTGroup, RequestCallback<IoTDevice> responseCallback) {
        // thirdCamType must be non-null, since equals is called on it.
        if (thirdCamType.equals(EZVIZ)) {
            // Credentials are fetched first because the add request needs the accountId; devId is
            // null here because the camera has no local record yet.
            getEzvizCamInfo(null, new RequestCallback<IoT3rdCameraInfo>() {
                @Override
                public void onSuccess(IoT3rdCameraInfo ioT3rdCameraInfo) {
                    ILogR.D(TAG, "getEzvizCamInfo ", ioT3rdCameraInfo.getAccountId());
                    configEzvizCamera(deviceSerial, validateCode, verifyCode, label, ioTGroup, ioT3rdCameraInfo, responseCallback);
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                    ILogR.D(TAG, "getEzvizCamInfo  onFailure", errorCode, msg);
                    responseCallback.onFailure(errorCode, msg);
                }
            });
        } else {
            if (thirdCamType.equals(FPT)) {
                responseCallback.onFailure(-1, "not supported");
            } else {
                responseCallback.onFailure(-1, "Does not support this manufacturer");
            }
        }

    }

    @Override
    public void getStreamingInfo(String thirdCamType, String devId, RequestCallback<IoT3rdCameraInfo> callback) {
        if (thirdCamType.equals(EZVIZ)) {
            getEzvizCamInfo(devId, callback);
        } else {
            if (thirdCamType.equals(FPT)) {
                callback.onFailure(-1, "not supported");
            } else {
                callback.onFailure(-1, "Does not support this manufacturer");
            }
        }
    }

    /**
     * Returns null both for malformed JSON or missing keys and for an expired token. expireTime is
     * compared with System.currentTimeMillis, so it must be epoch milliseconds: with expireTime
     * 1000 and a current time of 2000, the result is null.
     */
    private IoT3rdCameraInfo getEzvizCamInfoFromJson(String jsonString) {
        ILogR.D(TAG, "getEzvizCamInfo abcd");
        try {
            JSONObject jObjectRoot = new JSONObject(jsonString);
            JSONObject jObjectInfo = jObjectRoot.getJSONObject("info");
            long tokenExpire = jObjectInfo.getLong("expireTime");
            if (System.currentTimeMillis() > tokenExpire) {
                return null;
            }
            return new IoT3rdCameraInfo(jObjectInfo.getString("accessToken"), jObjectInfo.getString("accountId"), jObjectInfo.getString("appKey"));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The device lookup runs before the request is sent, and its result is captured for the
     * callback.
     */
    private void requestEzvizCamInfo(String devId, RequestCallback<IoT3rdCameraInfo> requestCallback) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        service.onGetTokenForApiRequest(new ApiGetPartnerUserExtraInfo("ezviz") {
            @Override
            protected void onResult(String result) {
                ILogR.D(TAG, " RESULT received");
                AppPref.instance().setString(userInfoKey, result);
                IoT3rdCameraInfo ioT3rdCameraInfo = getEzvizCamInfoFromJson(result);
                if (ioT3rdCameraInfo == null) {
                    requestCallback.onFailure(-1, "parse info failure!");
                } else {
                    // Attaches the verify code that configEzvizCamera saved in the device's extra
                    // info, but only when a device with that uuid was found and it has extra info.
                    if (rogoDevice != null && rogoDevice.getExtraInfo() != null) {
                        ioT3rdCameraInfo.setVerifyCode(rogoDevice.getExtraInfo().getVerifyCode());
                    }
                    ILogR.D(TAG, "requestEzvizCamInfo ", ioT3rdCameraInfo.getAccountId());
                    requestCallback.onSuccess(ioT3rdCameraInfo);
                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                ILogR.D(TAG, " ERROR: ", code, errorMsg);
                requestCallback.onFailure(code, errorMsg);

            }
        });
    }

    /**
     * Each call issues a fresh network request through requestEzvizCamInfo, so the callback fires
     * asynchronously.
     */
    private void getEzvizCamInfo(String devId, RequestCallback<IoT3rdCameraInfo> requestCallback) {
        String partnerUserExtraInfo = AppPref.instance().getString(userInfoKey);
        requestEzvizCamInfo(devId, requestCallback);
    }

    /**
     * Builds the device record locally and sends it, serialized by Gson, as the "device" field of
     * the add request. The server's returned device, not this draft, is what gets stored.
     */
    private void configEzvizCamera(String deviceSerial, String validateCode, String verifyCode, String label, IoTGroup ioTGroup, IoT3rdCameraInfo ioT3rdCameraInfo, RequestCallback<IoTDevice> responseCallback) {
        RogoDevice rogoDevice = new RogoDevice();
        rogoDevice.setLabel(label);
        if (ioTGroup != null) {
            rogoDevice.setGroupId(ioTGroup.getUuid());
        }
        // The mac is "EZVIZ-" plus the serial; for example, serial "ABC123" gives "EZVIZ-ABC123".
        // onItemResponse uses the mac to find an older record of the same camera.
        rogoDevice.setMac(String.format("EZVIZ-%s", deviceSerial));
        rogoDevice.setFirmVer("001");
        rogoDevice.setFirmCode(0);
        rogoDevice.setSrcAddr(2);
        rogoDevice.setNwkAddr("0002");
        rogoDevice.setCdev(RogoCdev.THIRD_PARTY);
        rogoDevice.setProductId(IoTProductId.RGCMIP000D0001.name());
        int[] epData = {2};
        rogoDevice.setElementIds(epData);
        // Falls back to partner id "RG" when no app_partner_id is stored.
        String appPartnerId = AppPref.instance().getString("app_partner_id", "RG");
        rogoDevice.setPartnerId(appPartnerId);
        rogoDevice.setUserId(service.getUserId());
        rogoDevice.setProtocolCtl(IoTDevProtocol.ThirdPartyCameraEZVIZ);
        rogoDevice.setLocationId(service.getAppLocationIdInternal());
        rogoDevice.setProductInfos(new int[]{0xd6, 0x000d, 0x00});
        rogoDevice.setElementInfos(new HashMap<>());
        rogoDevice.setEndpoint(service.getEndpoint());
        // Saving verifyCode here is what lets requestEzvizCamInfo later copy it into the streaming
        // info for this device.
        DeviceExtraInfo extraInfo = new DeviceExtraInfo();
        extraInfo.setVerifyCode(verifyCode);
        rogoDevice.setExtraInfo(extraInfo);
        rogoDevice.setFeatures(new int[]{23, 22});
        ILogR.D(TAG, "mac ezviz ", String.format("EZVIZ-%s", deviceSerial));
        JsonObject jo = new JsonObject();
        jo.addProperty("deviceSerial", deviceSerial);
        jo.addProperty("validateCode", validateCode);
        jo.addProperty("isCamera", false);
        jo.addProperty("accountId", ioT3rdCameraInfo.getAccountId());
        jo.add("device", new Gson().toJsonTree(rogoDevice));
        ILogR.D(TAG, "configEzvizCamera ", deviceSerial);

        // The JSON body carries the serial, validate code and accountId alongside the device
        // draft.
        service.onGetTokenForApiRequest(new ApiAddEzvizCamera(jo.toString(), "ezviz") {
            @Override
            protected void onItemResponse(RogoDevice successDevice) {
                ILogR.D(TAG, "Add device success ", rogoDevice.getMac());
                // Any existing record with the same mac has its related data removed before
                // insertOrReplace, so adding a camera again replaces the old entry. The cache is
                // then loaded from the new device before the caller is notified.
                final RogoDevice removeItem = RogoApp.dao().getRemoveItem(RogoDevice.class, "mac", successDevice.getMac());
                Config3RdCameraDeviceHandlerImpl.this.service.getCloudSyncApi().deleteRelativeDataDevice(removeItem, false);
                RogoApp.dao().insertOrReplace(successDevice);
                RogoApp.loadCaching(successDevice);
                responseCallback.onSuccess(successDevice);

            }

            @Override
            protected void onError(int code, String errorMsg) {
                // Server errors pass through with their code unchanged.
                responseCallback.onFailure(code, errorMsg);

            }
        });
    }

}
