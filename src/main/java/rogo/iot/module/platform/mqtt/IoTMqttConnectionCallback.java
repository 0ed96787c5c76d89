/*
 * Receives the MQTT handler's status changes, on the handler's own thread.
 */
package rogo.iot.module.platform.mqtt;

@FunctionalInterface
public interface IoTMqttConnectionCallback {
    void onMqttStateChange(IoTMqttStatus status);
}
