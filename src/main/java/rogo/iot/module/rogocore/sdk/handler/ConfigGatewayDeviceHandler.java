package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.rogocore.sdk.callback.RequestAddGatewayCallback;

/**
 * Adds a gateway by a verify code it is given.
 */
public interface ConfigGatewayDeviceHandler {
    void setupGatewayDevice(String verifyId, RequestAddGatewayCallback requestAddGatewayCallback);
    void cancel();
}
