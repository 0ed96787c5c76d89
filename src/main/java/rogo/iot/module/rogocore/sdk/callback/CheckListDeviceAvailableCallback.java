package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Called once, when the check ends, with every gateway that answered.
 */
public interface CheckListDeviceAvailableCallback {
    void onDeviceAvailable(Collection<IoTDevice> devices);
}
