/*
 * Adds a gateway device by getting a setup code from the cloud and then waiting about 100 seconds
 * for the gateway to report in. generateConfig fetches a share login token, wraps the app's
 * credentials and location in a config JSON, and registers it with ApiAddCloudCfg, which answers
 * with the code. setupGatewayDevice then runs two waits side by side. One is an ack registered
 * under the lowercased code, which finds the device by the uuid in its payload. The other is a
 * one-second countdown that, once spent, syncs devices and matches a type-10 device whose desc
 * equals the code. Both paths and cancel share the callback, timer runnable and ack callback
 * fields, and a new setup first clears the previous timer and ack.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.RequestAddGatewayCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigGatewayDeviceHandler;
import rogo.iot.module.rogocoreimpl.api.cloudcfg.ApiAddCloudCfg;
import rogo.iot.module.rogocoreimpl.api.user.ApiGetShareLoginToken;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.message.RequestFrom;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

public class ConfigGatewayDeviceHandlerImpl implements ConfigGatewayDeviceHandler {
    private final String TAG = "ConfigGatewayHandler";
    RogoSmartAppService service;
    /**
     * Lowercased setup code, written by generateConfig and again on success, and used as the key
     * of the ack wait.
     */
    String codeSetup;
    /**
     * Kept so that a later setup or cancel can unregister the previous ack wait.
     */
    private AckStatusCallback ackStatusCallback;

    public ConfigGatewayDeviceHandlerImpl(RogoSmartAppService appService) {
        service = appService;
    }
    /**
     * Pending request's callback; success and timeout null it, so cancel only reports onCancelled
     * while a request is still open.
     */
    private RequestAddGatewayCallback mRequestAddGatewayCallback;

    /**
     * Created on the first setup and reused afterwards, so earlier runnables can still be removed
     * from it.
     */
    IoTRunnableHandler timerDelayHandlerCountDown;

    private Runnable runnableCountDown;
    /**
     * Seconds left in the wait, decremented once per tick.
     */
    private int TIME_COUNT_DOWN;

    @Override
    public void setupGatewayDevice(String verifyId,RequestAddGatewayCallback requestAddGatewayCallback) {
        this.mRequestAddGatewayCallback = requestAddGatewayCallback;
        generateConfig(verifyId,new RequestCallback<String>() {
            @Override
            public void onSuccess(String code) {

                // generateConfig already lowercases the code, so this keeps codeSetup equal to the
                // key the ack is queued under.
                codeSetup = code.toLowerCase();
                // Unregisters an earlier attempt's ack, so it cannot report into the newly stored
                // callback.
                if (ackStatusCallback != null) {
                    service.removeAckCallback(ackStatusCallback);
                }
                if (timerDelayHandlerCountDown != null) {
                    timerDelayHandlerCountDown.removeCallbacks(runnableCountDown);
                } else {
                    timerDelayHandlerCountDown = IoTPlatform.facRunnableHandler();
                }
                // 100 one-second ticks match the 100 000 ms ack timeout and the expireIn of 100
                // sent with the config.
                TIME_COUNT_DOWN = 100;
                // When the countdown runs out, sync devices and look for the gateway by its setup code
                runnableCountDown = () -> {
                    // Trace: from 100, the first tick gives 99 and reports it, and tick 100
                    // reports 0. Tick 101 reaches -1 and runs the sync instead, about 101 seconds
                    // after the start.
                    TIME_COUNT_DOWN--;
                    if (TIME_COUNT_DOWN < 0) {
                        service.getCloudSyncApi().syncDevices(new SuccessStatusCallback() {
                            @Override
                            public void onSuccess() {
                                // Compares against the code as generateConfig handed it over,
                                // which is already lowercased.
                                if (code != null) {
                                    for (IoTDevice ioTDevice : RogoApp.dao().getAll(RogoDevice.class, IoTDevice.class)) {
                                        // Only devices of type 10 are checked, and the first one
                                        // whose desc equals the code wins.
                                        if (ioTDevice.getDevType() == 10) {
                                            if (ioTDevice.getDesc() != null && ioTDevice.getDesc().equals(code)) {
                                                mRequestAddGatewayCallback.onSuccess(ioTDevice);
                                                mRequestAddGatewayCallback = null;
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Reached when the sync succeeds but no device matches.
                                requestAddGatewayCallback.onFailure(-1, "waiting event from cloud timeout");
                                mRequestAddGatewayCallback = null;
                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                requestAddGatewayCallback.onFailure(-1, "waiting event from cloud timeout");
                                mRequestAddGatewayCallback = null;
                            }
                        });
                    } else {
                        // Schedules the next tick, then reports the remaining seconds to the
                        // caller.
                        timerDelayHandlerCountDown.postDelayed(runnableCountDown, 1000);
                        requestAddGatewayCallback.onTimeCountDown(TIME_COUNT_DOWN);
                    }
                };
                // The first tick runs one second from now, while the two calls below report the
                // code and the full count straight away.
                timerDelayHandlerCountDown.postDelayed(runnableCountDown, 1000);

                requestAddGatewayCallback.onVerifyCodeGenerated(code);
                requestAddGatewayCallback.onTimeCountDown(TIME_COUNT_DOWN);

                service.enqueueAckStatus(codeSetup, ackStatusCallback = new AckStatusCallback(100 * 1000) {
                    @Override
                    public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
                        // Other statuses are ignored, which leaves the countdown to end the wait.
                        if (status == IoTAckStatus.RepliedStatusSuccess) {
                            if (timerDelayHandlerCountDown != null) {
                                timerDelayHandlerCountDown.removeCallbacks(runnableCountDown);
                            }
                            // The payload bytes are the new device's uuid, decoded with the
                            // platform default charset.
                            String deviceId = new String(getPayload());
                            IoTDevice ioTDevice = RogoApp.dao().getItem(RogoDevice.class, IoTDevice.class, "uuid", deviceId);
                            mRequestAddGatewayCallback.onSuccess(ioTDevice);
                            mRequestAddGatewayCallback = null;
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String message) {
                requestAddGatewayCallback.onFailure(errorCode, message);
            }

        });
    }

    /**
     * Two chained cloud calls: a share login token first, then a cloud config that carries it,
     * answered with the setup code. Either API error goes to requestCallback.onFailure.
     */
    private void generateConfig(String verifyId, final RequestCallback<String> requestCallback) {
        service.getCloudSyncApi().callApi(new ApiGetShareLoginToken() {
            @Override
            protected void onLoginToken(String loginToken) {
                String locationId = service.getAppLocationIdInternal();
                try {
                    JSONObject jsonCmdShairingUser = new JSONObject();
                    // Sends the enum's ordinal, so the number depends on the order of
                    // RequestFrom's constants.
                    jsonCmdShairingUser.put("from", RequestFrom.App.ordinal());
                    jsonCmdShairingUser.put("fromId", service.getAppIdHex());
                    jsonCmdShairingUser.put("rogoApiKey", "default");
                    jsonCmdShairingUser.put("token", loginToken);
                    jsonCmdShairingUser.put("locationId", locationId);
                    jsonCmdShairingUser.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());
                    // If getString returns null for any of these prefs, org.json's put leaves that
                    // key out of the config.
                    jsonCmdShairingUser.put("appKey", AppPref.instance().getString("app_key", null));
                    jsonCmdShairingUser.put("appSecretKey", AppPref.instance().getString("app_key_secret", null));
                    jsonCmdShairingUser.put("partnerId", AppPref.instance().getString("app_partner_id", null));
                    JSONObject jsonObjectConfig = new JSONObject();
                    jsonObjectConfig.put("config", jsonCmdShairingUser);
                    jsonObjectConfig.put("verifyId", verifyId);
                    // Expiry of 100, matching the countdown and ack timeout in setupGatewayDevice.
                    jsonObjectConfig.put("expireIn", 100);
                    service.callApi(new ApiAddCloudCfg(jsonObjectConfig.toString()) {
                        @Override
                        protected void onItemResponse(String code) {
                            codeSetup = code.toLowerCase();
                            requestCallback.onSuccess(codeSetup);
                        }

                        @Override
                        protected void onError(int code, String errorMsg) {
                            requestCallback.onFailure(code, errorMsg);
                        }
                    });
                } catch (Exception exception) {

                }
            }

            @Override
            protected void onError(int code, String errorMsg) {
                requestCallback.onFailure(code, errorMsg);
            }
        });

    }

    @Override
    public void cancel() {
        ILogR.D(TAG, "cancel");
        if(timerDelayHandlerCountDown!=null) {
            timerDelayHandlerCountDown.removeCallbacks(runnableCountDown);
        }
        if (ackStatusCallback != null) {
            service.removeAckCallback(ackStatusCallback);
        }
        if (mRequestAddGatewayCallback != null) {
            mRequestAddGatewayCallback.onCancelled();
        }
    }
}
