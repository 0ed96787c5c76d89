package rogo.iot.module.rogocore.sdk.callback;

import java.util.UUID;

/**
 * Firmware update progress of devices. Registrations are keyed by getId(); each instance gets its
 * own id.
 */
public abstract class SmartSdkOTADeviceStateCallback {
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public abstract void onSuccess(String devId);

    public abstract void onOTAProgress(String devId, int progress);

    public abstract void onFailure(String devId, int failCode, String message);
}
