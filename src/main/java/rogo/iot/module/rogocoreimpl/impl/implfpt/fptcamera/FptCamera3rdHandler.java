/*
 * Implements IoTService3rdHandler with no behavior: connect and syncDevices return without
 * invoking their callbacks, the string and auth-info getters return null, and getService3rdType
 * returns 0.
 */
package rogo.iot.module.rogocoreimpl.impl.implfpt.fptcamera;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdAuthInfo;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;
import rogo.iot.module.rogocore.sdk.service3rd.callback.IoTService3rdCallback;

public class FptCamera3rdHandler implements IoTService3rdHandler {

    /**
     * service3rdCallback is never called, so a caller waiting on it gets no reply.
     */
    @Override
    public void connect(IoTService3rdCallback service3rdCallback) {

    }

    @Override
    public String getUserServiceId() {
        return null;
    }

    @Override
    public IoTService3rdAuthInfo getService3rdAuthInfo() {
        return null;
    }

    /**
     * syncRequest is never invoked; no devices are ever delivered.
     */
    @Override
    public void syncDevices(RequestCallback<Collection<IoTDevice>> syncRequest) {

    }

    @Override
    public int getService3rdType() {
        return 0;
    }

    @Override
    public String getService3rdId() {
        return null;
    }


}
