package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Progress and outcome of a setup that runs every step from connecting to syncing to the cloud.
 */
public interface QuickSetupDeviceCallback {
    void onSetupProgress(int progress, String msg);

    void onSuccess(IoTDevice ioTDevice);

    void onFailure(int errorCode, String msg);
}
