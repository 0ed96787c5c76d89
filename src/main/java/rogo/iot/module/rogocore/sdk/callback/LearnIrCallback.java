package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;

public interface LearnIrCallback {
    /**
     * Whether the hub accepted the learn request.
     */
    void onRequestLearnIrStatus(boolean isReady);

    void onIrProtocolDetected(IoTIrProtocolInfo irProtocolInfo);

    /**
     * The raw data of key code was learned.
     */
    void onIrRawLearned(int code, IoTIrProtocolInfo irProtocolInfo);

    void onFailure(int code, int errorCode, String msg);
}
