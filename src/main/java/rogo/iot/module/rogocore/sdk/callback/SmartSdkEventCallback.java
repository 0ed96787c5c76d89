package rogo.iot.module.rogocore.sdk.callback;

import java.util.UUID;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

/**
 * Cloud connection and data events. Registrations are keyed by getId(): registering another
 * callback with the same id replaces the earlier one. Each instance gets its own id.
 */
public abstract class SmartSdkEventCallback {
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public abstract void onCloudConnectionReady(boolean isReady);

    /**
     * An event raised by the cloud or another app.
     */
    public abstract void onEvent(IoTEventNotify ioTEventNotify, String desc);

    /**
     * An event raised by an action of this app.
     */
    public abstract void onEventAppAction(IoTEventNotify ioTEventNotify, String desc);

    public abstract void onEntityDataSynced(int entityType);

    public abstract void onAllDataResyned();
}
