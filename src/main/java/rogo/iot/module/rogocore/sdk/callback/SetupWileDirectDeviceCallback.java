package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.platform.entity.IoTNetworkConnectivity;

public interface SetupWileDirectDeviceCallback {
    /**
     * The device answered; fwVersion is its firmware version in hex.
     */
    void onDeviceIdentifiedAndReadySetup(String fwVersion, Collection<IoTNetworkConnectivity> networkConnectivities);

    void onProgress(int progress, String msg);

    void onSetupFailure(int errorCode, String msg);
}
