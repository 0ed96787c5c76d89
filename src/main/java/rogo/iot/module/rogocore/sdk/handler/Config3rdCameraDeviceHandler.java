/*
 * Contract with two steps whose results arrive through callbacks. startConfig adds a camera from
 * its serial and codes under a label and group, and passes the new IoTDevice to responseCallback.
 * getStreamingInfo then returns IoT3rdCameraInfo for a device id.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;

/**
 * Adds third-party cloud cameras and gives their streaming info.
 */
public interface Config3rdCameraDeviceHandler {
    void startConfig(String thirdCamType, String deviceSerial, String validateCode, String verifyCode, String label, IoTGroup ioTGroup, RequestCallback<IoTDevice> responseCallback);
    /**
     * Takes the device id, so it applies to a camera already added.
     */
    void getStreamingInfo(String thirdCamType, String devId, RequestCallback<IoT3rdCameraInfo> callback);
}
