/*
 * Configuration steps reported through onCurrentSettingStatus, each with a success flag.
 */
package rogo.iot.module.rogocoreimpl.app.wile;

public enum WileConfigStep {
    CONFIG_SSID_PWD, CONFIG_API_URL, CONFIG_HTTPS_CERT, CONFIG_MQTT_URL, CONFIG_MQTT_CERT, CONFIG_BLE_MESH_KEY, CONFIG_OTA_INFO, SYNCING_DEVICE_INFO, CONFIG_DEVICE_IDENTIFY
}
