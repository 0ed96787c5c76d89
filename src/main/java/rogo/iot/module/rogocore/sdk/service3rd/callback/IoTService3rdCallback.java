package rogo.iot.module.rogocore.sdk.service3rd.callback;

/**
 * Passed to IoTService3rdHandler.connect to hear about the connection to a third-party service.
 */
public interface IoTService3rdCallback {
}
