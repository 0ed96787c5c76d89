/*
 * Serves the host device. Its id lookup and status check pass through to the IoT service device.
 * An external Zigbee device, found by MAC, is registered with the cloud before the host is told it
 * was added. The class also holds one authentication callback that callers register and read back.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.app.utils.HostDeviceUtil;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

public class LocalDeviceHandlerImpl implements LocalDevHandler {
    private final String TAG = "LocalDeviceHandlerImpl";

    private RogoSmartAppService rogoSmartAppService;
    /**
     * Null until registerAuthenticateCallback is called; each registration replaces the previous
     * callback.
     */
    private AuthRequestCallback authRequestCallback;

    public LocalDeviceHandlerImpl(RogoSmartAppService rogoSmartAppService) {
        this.rogoSmartAppService = rogoSmartAppService;
    }

    @Override
    public String getDeviceId() {
        return rogoSmartAppService.getIoTServiceDevice().getLocalDevUuid();
    }

    @Override
    public void checkHostStatus() {
        rogoSmartAppService.getIoTServiceDevice().checkDeviceStatus();
    }

    @Override
    public void requestAddZbExternalDevice(String macAddr, final RequestCallback<IoTDevice> requestCallback) {
        // If the host has no spec info for this MAC, the request is reported as failed.
        IoTDeviceSpecs deviceSpecInfo = rogoSmartAppService.getIoTServiceDevice().getExtDeviceSpecInfo(macAddr);
        if (null != deviceSpecInfo) {
            // The device is built from the host's spec info. It is then given the app's partner
            // id, MQTT endpoint and location, with network address "0001" and source address 1 set
            // as fixed values.
            final RogoDevice addDevice = HostDeviceUtil.getRogoDevice(deviceSpecInfo);
            DeviceExtraInfo deviceExtraInfo = new DeviceExtraInfo();
            addDevice.setExtraInfo(deviceExtraInfo);
            addDevice.setPartnerId(AppPref.getPartnerId());
            addDevice.setEndpoint(AppPref.getMqttEndpoint());
            addDevice.setNwkAddr("0001");
            addDevice.setSrcAddr(1);
            addDevice.setLocationId(rogoSmartAppService.getAppLocation());

            // Taken before the request and only logged on success, as a start time rather than a
            // duration.
            final long time = System.currentTimeMillis();
            rogoSmartAppService.getCloudSyncApi().addDevice(addDevice, new RequestHttpCallback<RogoDevice>() {

                @Override
                public void onSuccess(RogoDevice rogoDevice) {
                    ILogR.D(TAG, "addDevice Usb Zigbee Success ", time);
                    // The host is told of the addition only after the cloud accepts it, using the
                    // MAC, uuid and eid from the cloud reply. On failure the host is not notified.
                    rogoSmartAppService.getIoTServiceDevice().onExtDeviceAdded(rogoDevice.getMac(), rogoDevice.getUuid(), rogoDevice.getEid(), true);
                    requestCallback.onSuccess(rogoDevice);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    ILogR.D(TAG, "addDevice Usb Zigbee failure", message);
                    requestCallback.onFailure(errorCode, message);
                }
            });
        } else {
            ILogR.D(TAG, "addDevice Usb Zigbee failure", "no spec info for " + macAddr);
            // The caller gets -1 and a message naming the MAC, and no cloud request is made.
            requestCallback.onFailure(-1, "No device spec info for " + macAddr);
        }
    }

    @Override
    public void requestBleDirectConfig() {

    }

    @Override
    public void registerAuthenticateCallback(AuthRequestCallback authRequestCallback) {

        this.authRequestCallback = authRequestCallback;
    }

    @Override
    public AuthRequestCallback getAuthenticateCallback() {
        return authRequestCallback;
    }

}
