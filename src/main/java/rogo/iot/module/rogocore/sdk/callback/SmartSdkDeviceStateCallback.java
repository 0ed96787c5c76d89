package rogo.iot.module.rogocore.sdk.callback;

import java.util.UUID;

/**
 * Device state changes. Registrations are keyed by getId(); each instance gets its own id.
 */
public abstract class SmartSdkDeviceStateCallback {
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public abstract void onDeviceStateUpdated(String devId);

    public abstract void onEventAttrStateChange(String devId, int element, int[] values);

    public abstract void onEventAttrStateControl(String devId, int element, int[] values);

    public abstract void onDeviceLogSensorUpdated(String devId, int element, int attrType);
}
