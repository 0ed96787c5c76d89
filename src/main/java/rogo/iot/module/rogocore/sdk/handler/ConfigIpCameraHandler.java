/*
 * Contract for the IP camera flow. discoveryIpCamera probes an address with credentials and
 * reports through its callback. addIpCamera turns the IoTIpCameraFound it received into an
 * IoTDevice. Later calls read or change the stored access data by device id.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIpCameraCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraFound;
import rogo.iot.module.rogocore.sdk.entity.IoTIpCameraInfo;

/**
 * Finds and adds IP cameras on the LAN and gives their RTSP URLs.
 */
public interface ConfigIpCameraHandler {
    void discoveryIpCamera(String ipAddress, int portHttp, String userName, String password, int iotManufacturer, DiscoveryIpCameraCallback discoveryIpCameraCallback);
    void addIpCamera(IoTIpCameraFound iotCameraFound, String label, IoTGroup ioTGroup, RequestCallback<IoTDevice> callback);
    String getUrlRtspStreaming(String deviceId);
    /**
     * Builds the URL directly from the given credentials, url and port, taking no device id,
     * unlike the overload above.
     */
    String getUrlRtspStreaming(String userName, String pwd, String url, int portRtsp);
    IoTIpCameraInfo getIoTCameraInfo(String deviceId);
    /**
     * Results arrive through requestCallback as the changed IoTDevice, not as a return value.
     */
    void updatePassword(String deviceId, String userId, String password, RequestCallback<IoTDevice> requestCallback);
    void updateUrlRtsp(String deviceId, String url, int portRtsp, RequestCallback<IoTDevice> requestCallback);
}
