/*
 * Declares one third-party service: its int type and ids, a connect call reporting through
 * IoTService3rdCallback, device sync answering with IoTDevices, and its auth info.
 */
package rogo.iot.module.rogocore.sdk.service3rd;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.service3rd.callback.IoTService3rdCallback;

/**
 * A third-party service an account can be linked to (see ThirdPartyHandler.startLinking).
 */
public interface IoTService3rdHandler {
    /**
     * An int, unlike the String type that ThirdPartyHandler.unregister3rdHandler takes.
     */
    int getService3rdType();

    void connect(IoTService3rdCallback service3rdCallback);

    String getService3rdId();

    String getUserServiceId();

    /**
     * Answers with the service's devices as IoTDevice objects through the callback.
     */
    void syncDevices(RequestCallback<Collection<IoTDevice>> syncRequest);

    IoTService3rdAuthInfo getService3rdAuthInfo();
}
