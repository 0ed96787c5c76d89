/*
 * Declares setup of a direct device: connect and identify it, read its network connectivity, scan
 * for and join Wi-Fi, then set it up and sync it to the cloud. Calls after
 * connectAndIdentifyDevice name no device. The two quick calls merge steps: one adds Wi-Fi
 * credentials to the cloud step, and the other also does the connect. cancel is the only stop
 * call.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Sets up a Wile direct device: connect, Wi-Fi, cloud.
 */
public interface ConfigWileDirectDeviceHandler {
    void connectAndIdentifyDevice(IoTDirectDeviceInfo directDevice, SetupWileDirectDeviceCallback setupWileDirectDeviceCallback);
    void getNetworkConnectivityInfo(RequestCallback<Collection<IoTNetworkConnectivity>> networkConnectivityCallback);
    void setupAndSyncDeviceToCloud(String deviceLabel, String groupId, int deviceSubType, RequestCallback<IoTDevice> requestCallback);
    /**
     * Same as setupAndSyncDeviceToCloud, but it also takes an SSID and password.
     */
    void quickSetupAndSyncDeviceToCloud(String ssidName, String pwd, String deviceLabel, String groupId, int deviceSubType, RequestCallback<IoTDevice> requestCallback);
    void quickConnectAndSetupAndSyncDeviceToCloud(IoTDirectDeviceInfo directDeviceInfo, String ssidName, String pwd, String deviceLabel, String groupId, int deviceSubType, QuickSetupDeviceCallback quickSetupDeviceCallback);
    /**
     * infNo selects the network interface. responseWifiConnectStatus is a flag asking for the
     * connect status in the reply.
     */
    void requestConnectWifiNetwork(int infNo, String ssidName, String pwd, boolean responseWifiConnectStatus, SuccessRequestCallback successStatus);
    void scanWifi(int timeout, RequestCallback<Collection<IoTWifiInfo>> requestCallback);
    /**
     * Overload of scanWifi that also names the interface by infNo. The one above leaves it out.
     */
    void scanWifi(int infNo, int timeout, RequestCallback<Collection<IoTWifiInfo>> requestCallback);
    void cancel();
}
