/*
 * Forwards device setting requests to the app service: firmware update, network connectivity
 * check, Wi-Fi scan and connect, and reading a stored Zigbee channel. The connectivity check pings
 * the device. On a successful reply, it reads the network connectivities from the state RogoApp
 * keeps for that device id. Scan and connect pass the caller's callback straight to the service.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckOtaFirmwareStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.handler.SettingDeviceHandler;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

public class SettingDeviceHandlerImpl implements SettingDeviceHandler {

    private final String TAG = "SettingDeviceHandler";

    RogoSmartAppService service;
    public SettingDeviceHandlerImpl(RogoSmartAppService service) {
        this.service=service;
    }

    @Override
    public void checkOtaFirmwareStatus(String deviceId, CheckOtaFirmwareStatusCallback checkOtaFirmwareStatusCallback) {

    }

    @Override
    public void requestOtaDevice(String deviceId, ProgressRequestCallback progressRequestCallback) {
        // ProgressRequestCallback declares no methods: the progress and the outcome reach the app
        // through the callbacks of SdkBase.registerOTADeviceStateCallback. The service reads the
        // revision from the stored device's firmware version.
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", deviceId);
        // A device missing from the store, or one stored without a firmware version, ends the call
        // here with no request and nothing logged.
        if (rogoDevice == null || rogoDevice.getFirmVer() == null) {
            return;
        }
        // The service's answer is only logged here; progressRequestCallback is not called by this
        // method.
        service.requestOta(deviceId, new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean accepted) {
                ILogR.D(TAG, "requestOtaDevice accepted", deviceId);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                ILogR.D(TAG, "requestOtaDevice failure", deviceId, errorCode, message);
            }
        });
    }

    @Override
    public void checkDeviceNetworkConnectivity(String deviceId, RequestCallback<Collection<IoTNetworkConnectivity>> requestCallback) {
        // The ping reply stores the device's state, whose network interface attributes are read.
        service.pingDeviceState(deviceId, new AckStatusCallback(5000) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
                // Only three statuses are handled. Success returns the stored connectivities,
                // while Timeout and RepliedStatusFailure fail with -1 and the status name, for
                // example onFailure(-1, "Timeout"). Any other status leaves the callback uncalled.
                switch (status) {
                    case RepliedStatusSuccess:
                        requestCallback.onSuccess(RogoApp.getObjState(deviceId).getNetworkConnectivities());
                        break;
                    case Timeout:
                    case RepliedStatusFailure:
                        requestCallback.onFailure(-1, status.name());
                        break;
                }
            }
        });
    }

    @Override
    public void requestScanWifi(String deviceId, int infNo, int seconds, RequestCallback<Collection<IoTWifiInfo>> requestCallback) {
        // The caller's callback goes to the service unchanged, so its results come directly from
        // scanWifi.
        service.scanWifi(deviceId, infNo, seconds, requestCallback);
    }

    @Override
    public void requestConnectWifi(String deviceId, int infNo, String ssid, String pwd, SuccessRequestCallback successStatus) {
        service.requestConnectWifiNetwork(deviceId,infNo,ssid,pwd,successStatus);
    }

    @Override
    public int getTestZigbeeChannel() {
        IoTServiceDevice serviceDevice = service.getIoTServiceDevice();
        // Stays -1 when the service has no host device or the host reports no MAC for that
        // interface.
        int channel = -1;
        if (serviceDevice != null) {
            // interface 3 is the Zigbee interface
            String zbMacAddress = serviceDevice.getDeviceMacExt(3);
            if (zbMacAddress != null) {
                // The channel is read from preferences keyed by the Zigbee MAC address.
                channel = AppPref.getZigbeeChanel(zbMacAddress);
            }
        }
        return channel;
    }
}
