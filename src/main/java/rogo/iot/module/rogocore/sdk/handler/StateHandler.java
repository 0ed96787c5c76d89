/*
 * Declares state queries for devices addressed by mac. getObjState and getSensorLog return a value
 * directly, while the ping methods return void and only start a request, optionally reporting
 * success through a callback. Sensor-log calls take a from/to time window and an optional type.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;

public interface StateHandler {
    IoTObjState getObjState(String mac);
    void pingDeviceState(String mac);
    void pingDeviceState(String mac, SuccessRequestCallback callback);
    void pingDeviceStateWithSubDevice(String mac);
    void pingDeviceStateWithSubDevice(String mac, SuccessRequestCallback callback);
    void pingLogSensorDevice(String mac, int fromTime, int toTime);
    void pingLogSensorDevice(String mac, int fromTime, int toTime, int duration, int type);
    IoTLogSensor getSensorLog(String mac, int from, int to);
    IoTLogSensor getSensorLog(String mac, int from, int to, int type);
}
