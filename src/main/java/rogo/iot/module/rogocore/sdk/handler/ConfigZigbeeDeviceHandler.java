/*
 * Declares zigbee pairing: check for a gateway, list the product types it supports, pair for a
 * number of seconds by device type, then sync the paired device to the cloud. The quick call does
 * the pairing and sync in one step. A USB zigbee dongle is added to a host device by a separate
 * call. Checks and pairing have stop or cancel calls.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

/**
 * Pairs zigbee devices through a zigbee gateway.
 */
public interface ConfigZigbeeDeviceHandler {
    void checkZigbeeGatewayAvailable(CheckDeviceAvailableCallback checkDeviceAvailableCallback);
    /**
     * Waits timeOut_s seconds and reports the list of gateways through its callback.
     */
    void checkGatewayAvailable(int timeOut_s, CheckListDeviceAvailableCallback checkListDeviceAvailableCallback);
    void cancelCheckZigbeeGatewayAvailable();
    /**
     * Returns the integer product types the given gateway supports, read directly without a
     * callback.
     */
    Collection<Integer> getListIotProductSupport(String gatewayId);
    void startPairZigbeeDevice(String gatewayId, int second, int deviceType, PairZigbeeDeviceCallback pairingIoTDeviceCallback);
    void quickPairZigbeeAndSyncDeviceToCloud(String gatewayId, int second, int deviceType, String label, String groupId, int deviceSubType, QuickSetupDeviceCallback quickSetupDeviceCallback);
    void stopPairZigbeeDevice(String gatewayId);
    /**
     * Takes the subtype as productCodeSubType, the value named deviceSubType in the quick call.
     */
    void syncDeviceToCloud(String gatewayId, IoTPairedZigbeeDevice pairedZigbeeDevice, String productLabel, String groupId, int productCodeSubType, RequestCallback<IoTDevice> requestCallback);
    void cancelSetupDevice();
    /**
     * Adds a USB dongle under hostDeviceId and answers with the resulting IoTDevice.
     */
    void addUsbDongleZigbeeDevice(String hostDeviceId, IoTAccessoryUsbDevice usbDongle, RequestCallback<IoTDevice> requestCallback);
}
