package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;

public interface DiscoveryIpCameraCallback {
    void onDiscoveryFailure(String msg);

    /** The camera answered with its device info; pass it to addIpCamera. */
    default void onIpCameraFound(IoTIpCameraFound ioTIpCameraFound) {
    }
}
