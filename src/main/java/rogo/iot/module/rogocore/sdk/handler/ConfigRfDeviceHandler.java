/*
 * Declares RF pairing: find a gateway, pair through it for a number of seconds with an element
 * count, then sync the paired device to the cloud under a root device id. quickPairRfDevice does
 * the pairing in one call and answers with an IoTElementInfo. Checks and pairing have matching
 * cancel or stop calls.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

/**
 * Pairs RF devices through an RF gateway.
 */
public interface ConfigRfDeviceHandler {
    void checkRfGatewayAvailable(CheckDeviceAvailableCallback checkDeviceAvailableCallback);
    /**
     * Unlike checkRfGatewayAvailable, it takes a time in seconds and reports a list through
     * CheckListDeviceAvailableCallback.
     */
    void checkGatewayAvailable(int second, CheckListDeviceAvailableCallback checkListDeviceAvailableCallback);
    void cancelCheckRfGatewayAvailable();
    void startPairingRf(String gatewayId, int second, int numberElement, PairRfDeviceCallback pairRfDeviceCallback);
    /**
     * Unpairs one element, chosen by elementId, on the given gateway, and answers with an
     * IoTDevice.
     */
    void unpairRfDevice(String gatewayId, int elementId, RequestCallback<IoTDevice> requestCallback);
    void stopPairingRf(String gatewayId);
    void quickPairRfDevice(String gatewayId, int second, int numberElement, RequestCallback<IoTElementInfo> requestCallback);
    /**
     * Names the group parameter roomId where the other setup handlers say groupId.
     */
    void syncDeviceToCloud(String rootDeviceId, String label, String roomId, IoTPairedRfDevice ioTPairedRfDevice, RequestCallback<IoTDevice> requestCallback);
    void cancelSetupDevice();
}
