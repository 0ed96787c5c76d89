/*
 * A third-party service handler that reports a fixed service type and uses the single id given at
 * construction for both of its id getters.
 */
package rogo.iot.module.rogocoreimpl.impl.impl3rdservice;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdAuthInfo;
import rogo.iot.module.rogocore.sdk.service3rd.IoTService3rdHandler;
import rogo.iot.module.rogocore.sdk.service3rd.callback.IoTService3rdCallback;

public class SpotifyServiceHandler implements IoTService3rdHandler {
    private String spotifyId;
    public SpotifyServiceHandler(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    @Override
    public int getService3rdType() {
        // Fixed type code that identifies this handler's service kind to callers of
        // getService3rdType.
        return 48;
    }

    @Override
    public void connect(IoTService3rdCallback service3rdCallback) {

    }

    @Override
    public String getService3rdId() {
        return spotifyId;
    }

    @Override
    public String getUserServiceId() {
        return spotifyId;
    }

    @Override
    public void syncDevices(RequestCallback<Collection<IoTDevice>> syncRequest) {

    }

    @Override
    public IoTService3rdAuthInfo getService3rdAuthInfo() {
        return null;
    }
}
