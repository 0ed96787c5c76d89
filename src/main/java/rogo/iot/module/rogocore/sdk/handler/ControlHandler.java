/*
 * Declares the device-control operations: each call names a target by mac, group id or IoTDevice,
 * adds command values, and reports its outcome through a callback instead of a return value.
 * Commands that change a device report through AckStatusCallback. Reads of remote or camera info
 * use RequestCallback typed with the result, and locate and self-test calls use SuccessStatus or
 * SuccessRequestCallback. Every method returns void, so a caller must wait for the callback before
 * relying on the new state.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

public interface ControlHandler {
    void activeScenario(String mac, AckStatusCallback callback);
    void sendAndroidKeyCode(IoTDevice device, int keyCode, final AckStatusCallback callback);
    /**
     * Group power is the only control here that carries a delay argument; the device power
     * commands have none.
     */
    void controlGroupPower(String grpId, boolean on,
                           int delay, AckStatusCallback callback);
    void controlDevicePower(String devMac,
                            int elementId,
                            boolean on, AckStatusCallback callback);
    /**
     * Array form of the overload above, covering several element ids of one device in a single
     * call.
     */
    void controlDevicePower(String devMac, int elementId[],
                            boolean on, AckStatusCallback callback);
    void controlDevicePower(IoTDevice devState, boolean on, AckStatusCallback callback);
    void controlIr(String deviceMac,
                   int keyCode, AckStatusCallback callback);
    void controlMode(String mac,
                     int mode, AckStatusCallback callback);
    void controlTempSet(String mac,
                        int temp, AckStatusCallback callback);
    void controlFanSpeed(String mac, int fanSpeed, AckStatusCallback callback);
    void controlFanSwing(String mac, int fanSwing, AckStatusCallback callback);
    /**
     * Sets power, temperature, mode and fan speed together in one call; swing is only reachable
     * through controlFanSwing.
     */
    void controlAc(String mac, boolean power, int temp, int mode,
                   int fanSpeed, AckStatusCallback callback);

    void controlLightHsv(String dimmerMac,
                         boolean on, float[] hsv, AckStatusCallback callback);
    void controlDimKelvin(String dimmerMac, boolean on,
                          int dim, int kelvin, AckStatusCallback callback);
    /**
     * Each dim and kelvin command comes in int and float overloads; a literal such as 50 binds to
     * the int form and 50f to the float form, so the argument type picks the variant.
     */
    void controlDimKelvin(String dimmerMac, boolean on,
                          float dim, float kelvin, AckStatusCallback callback);
    void controlDim(String dimmerMac, boolean on, int dim, AckStatusCallback callback);
    void controlDim(String dimmerMac, boolean on, float dim, AckStatusCallback callback);
    /**
     * Takes a direction flag instead of a target value.
     */
    void controlBrightness(String dimmerMac, boolean on, boolean up, AckStatusCallback callback);
    void controlKelvin(String dimmerMac, boolean on, int kelvin, AckStatusCallback callback);
    void controlKelvin(String dimmerMac, boolean on, float kelvin, AckStatusCallback callback);
    void controlMotorCurtain(String mac, boolean dir, int percent, AckStatusCallback callback);
    void controlMovingMotor(String mac, boolean dir, int percent, AckStatusCallback callback);
    void controlLock(String mac, int keyCode, AckStatusCallback callback);
    void setMotorType(String mac, int type, AckStatusCallback callback);
    void calibMotor(String mac, int type, AckStatusCallback callback);
    void getDeviceRemote(String mac, RequestCallback<IoTIrRemote> callback);
    void get3rdCameraInfo(String mac, RequestCallback<IoT3rdCameraInfo> callback);
    void setDeviceSetting(String mac, int mode, int[] data, AckStatusCallback callback);
    void setEqualizerSetting(String mac, int[] data, AckStatusCallback callback);
    void controlDeviceAttribute(String mac, int[] attributeIds, int[] options,
                                AckStatusCallback callback);
    /**
     * The overloads without a duration leave that choice to the implementation.
     */
    void locatePositionDevice(String mac, int elementIndex, SuccessStatus status);
    void locatePositionDevice(String mac, int elementIndex, int duration, SuccessStatus status);
    void requestSelfTestDevice(String mac, int nwkAddr, SuccessRequestCallback status);
    void requestSelfTestDevice(String mac, int nwkAddr, int duration, SuccessRequestCallback status);
    void requestSelfTestDeviceNwk(String mac, int elementIndex, RequestCallback<HashMap<String, IoTSelfTestResult>> status);
    void requestSelfTestDeviceNwk(String mac, int elementIndex, int duration, RequestCallback<HashMap<String, IoTSelfTestResult>> status);
    /**
     * These stop calls take no mac and no callback, so they cannot target a single device and
     * return no result.
     */
    void stopLocatePositionDevice();
    void stopSelfTestDevice();
    void stopSelfTestDeviceNwk();
    void silenceAlarm(final String mac, final SuccessStatus success);
}
