package rogo.iot.module.platform.ble.handler;

import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;

public interface IoTBleScanHandler {

    /**
     * Adds a listener; adding the same one again has no effect.
     */
    void addCallback(IoTBleScanCallback callback);

    /**
     * Scans until stop(); may be called again after stop().
     */
    void scan();

    void stop();
}
