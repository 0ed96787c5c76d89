/*
 * Lists the three connection states an MQTT client can report.
 */
package rogo.iot.module.platform.mqtt;

public enum IoTMqttStatus {
    Connected,
    ConnectionLost,
    Reconnecting
}
