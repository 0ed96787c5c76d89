package rogo.iot.module.rogocore.sdk.callback;

/**
 * Passed to SettingDeviceHandler.checkOtaFirmwareStatus.
 */
public interface CheckOtaFirmwareStatusCallback {
}
