/*
 * Declares the notifications delivered to a service client: readiness of the service, radio
 * networks and cloud connection, data sync progress, device state, sensor-log, event and OTA
 * updates, newly found external devices, local device authentication and incoming authentication
 * requests.
 */
package rogo.iot.module.rogocoreimpl.service;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

public interface RogoAppServiceCallback {
    void onServiceReady();
    void onRadioNwkReady(int radioType, boolean isReady);

    void onAllDataResyned();
    void onEntityDataSynced(int entityTypes);

    void onDeviceLogSensorUpdated(String uuid, int property, int value);
    void onDeviceStateUpdated(String devId);
    void onEvent(String devId, IoTEventNotify eventCode, boolean status);
    void onEventAttrStateChange(String devId, int eventKey, int[] attrValues);
    void onEventAttrStateControl(String devId, int eventKey, int[] attrValues);
    void onNewExternalDevice(int mode, String devId);
    void onOtaEvent(String devId, int eventCode, int version);
    void onCloudConnectionReady(boolean status);
    void onLocalDeviceAuthenticated(String devId);

    void onAuthenRequest(String name, String token);
}
