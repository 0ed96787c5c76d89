/*
 * Receives MQTT messages for a subscribed topic, or the subscription error.
 */
package rogo.iot.module.platform.mqtt;

public interface IoTMqttSubcribeCallback {
    void onMqttMsg(String topic, byte[] message);

    void onSubcribeError(String topic, String error);
}
