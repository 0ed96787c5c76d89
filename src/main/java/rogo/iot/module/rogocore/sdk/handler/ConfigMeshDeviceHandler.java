/*
 * Declares a mesh setup flow in separate steps: check for a gateway, scan for BLE devices, connect
 * to and identify a scanned device through a gateway, set it into the mesh, then sync it to the
 * cloud. quickSetupAndSyncDeviceToCloud takes the inputs of those steps in one call. Checks, scans
 * and setup each have a cancel or stop call.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.ConnectMeshDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTBleCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceMeshCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Finds BLE mesh devices and sets them up into the mesh network of a gateway.
 */
public interface ConfigMeshDeviceHandler {
    /**
     * The check runs for the given number of seconds and reports a list of gateways through its
     * callback.
     */
    void checkMeshGatewayAvailable(int seconds, CheckListDeviceAvailableCallback checkListDeviceAvailableCallback);
    void cancelCheckMeshGatewayAvailable();
    void discoveryMeshDevice(DiscoveryIoTBleCallback discoveryIoTBleCallback);
    void stopDiscovery();
    /**
     * Names no device or gateway; it takes only the label, group and subtype to store.
     */
    void syncDeviceInfoToCloud(String deviceLabel, String groupId, int deviceSubType, RequestCallback<IoTDevice> requestCallback);
    void connectAndIdentifyDevice(String gatewayId, IoTBleScanned bleScanned, ConnectMeshDeviceCallback connectMeshDeviceCallback);
    /**
     * Also names no device, unlike connectAndIdentifyDevice, which takes the gateway and the
     * scanned device.
     */
    void setupDeviceIntoMeshNetwork(SetupDeviceMeshCallback setupDeviceCallback);
    void quickSetupAndSyncDeviceToCloud(String gatewayId, IoTBleScanned bleScanned, String deviceLabel, String groupId, int deviceSubType, QuickSetupDeviceCallback quickSetupDeviceCallback);
    void cancelSetupDevice();
}
