package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface RequestAddGatewayCallback {
    /**
     * The code the gateway must be given to join.
     */
    void onVerifyCodeGenerated(String verifyCode);

    /**
     * Seconds left to wait for the gateway.
     */
    void onTimeCountDown(int seconds);

    void onSuccess(IoTDevice ioTDevice);

    void onFailure(int errorCode, String msg);

    void onCancelled();
}
