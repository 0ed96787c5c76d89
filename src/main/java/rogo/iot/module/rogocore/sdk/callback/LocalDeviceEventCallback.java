package rogo.iot.module.rogocore.sdk.callback;

import java.util.UUID;

/**
 * Radio network events of the host device. Registrations are keyed by getId(); each instance gets
 * its own id.
 */
public abstract class LocalDeviceEventCallback {
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public abstract void onMeshReady(boolean isReady);

    public abstract void onZigbeeReady(boolean isReady);

    public abstract void onNewZbExternalDevice(String macAddr);
}
