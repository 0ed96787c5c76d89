/*
 * Turns SDK control requests (power, air conditioner, lighting, curtain motors, locks, IR keys,
 * device settings, locate and self-test) into calls on RogoSmartAppService. Each method checks its
 * input first; a rejected input is reported to the caller's callback as FailureByInput with -1
 * codes, and nothing is sent. Device, group, location, remote and linking records are read from
 * RogoApp.dao() at call time. The float overloads for dimming and colour temperature scale their
 * input and delegate to the int overloads. Locate and self-test requests keep the ack each one
 * returns in a field, and a new request first removes the previous ack of the same kind.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.Arrays;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.ack.AckMsgCallback;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoGroup;
import rogo.iot.module.rogocoreimpl.entity.RogoIrData;
import rogo.iot.module.rogocoreimpl.entity.RogoIrRemote;
import rogo.iot.module.rogocoreimpl.entity.RogoLinking;
import rogo.iot.module.rogocoreimpl.entity.RogoLocation;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ArrayUtil;
import rogo.iot.module.utils.ByteUtil;

/**
 * Keeps no device data of its own, so every result depends on what the store holds when the call
 * is made; the only state it keeps is the shared no-op ack and the three request acks below.
 */
public class ControlHandlerImpl implements ControlHandler {

    private final String TAG = "ControlHandler";

    /**
     * Every command leaves through this service, and the app location id used for the whole-home
     * variants also comes from it.
     */
    private final RogoSmartAppService service;

    /**
     * One shared ack built with (2000L, 0) whose onStatus does nothing. Power, lighting, curtain
     * and lock commands pass it instead of the caller's callback, so for those calls the caller
     * hears only of rejected input, never of the device's reply.
     */
    private final AckStatusCallback currentAck;

    /**
     * These three fields hold the acks returned by the locate, self-test and network self-test
     * requests; null means none is registered, and the matching stop method clears them.
     */
    AckStatusCallback ackLocatePositionDevice;
    AckStatusCallback ackSelfTestDevice;
    AckMsgCallback ackSelfTestDeviceNwk;

    public ControlHandlerImpl(RogoSmartAppService service) {
        this.service = service;
        currentAck = new AckStatusCallback(2000L, 0) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
            }
        };
    }

    @Override
    public void activeScenario(String id, AckStatusCallback ackStatusCallback) {
        // As SmartFeatureHandlerImpl.activeSmart: activation has no ack path, so the callback
        // hears only of an unknown smart.
        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", id);
        if (rogoSmart == null) {
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        service.activeSmart(rogoSmart);
    }

    @Override
    public void sendAndroidKeyCode(IoTDevice ioTDevice, int keycode, AckStatusCallback ackStatusCallback) {
        // The device must be non-null because its uuid is read directly; only the uuid and keycode
        // reach the service, and the callback is not passed on.
        service.sendAndroidKeyCode(ioTDevice.getUuid(), keycode);
    }

    @Override
    public void controlIr(String devId, int key, AckStatusCallback ackStatusCallback) {
        // Element 1 gets the values 82 then the key; controlAc sends its computed key code with
        // this exact call, so both reach the device the same way.
        service.controlDevice(devId, 1, 0, false, ackStatusCallback, 82, key);
    }

    @Override
    public void controlAc(String devId, boolean isOn, int tempSet, int mode, int fanSpeed, AckStatusCallback ackStatusCallback) {
        // Fan speed is checked before temperature, so with two bad inputs only one FailureByInput
        // is reported. Either failure returns before any store lookup.
        switch (fanSpeed) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                break;
            default:
                ILogR.D(TAG, "controlAc but fanSpeed should be from 0 1 2 3 4 7");
                if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                        IoTAckStatus.FailureByInput, -1);
                return;
        }
        // The accepted range 16..30 keeps tempSet - 15 within 1..15, which fits the four
        // temperature bits below; for example, 30 gives 15 and 16 gives 1.
        if (tempSet < 16 || tempSet > 30) {
            ILogR.D(TAG, "controlAc but tempSet should be from 18 to 30");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        if (rogoDevice != null) {
            // Only protocol 10 builds an IR key here; any other protocol is only logged, and the
            // callback is not called.
            switch (rogoDevice.getProtocolCtl()) {
                case 10:
                    // The remote record is found by its rid, which must equal the device's network
                    // address as an int.
                    RogoIrRemote rogoIrRemote = RogoApp.dao().getItem(RogoIrRemote.class,
                            "rid", rogoDevice.getNwkAddrInt());
                    // While the unit is off the key code stays 0, so the power-off command is the
                    // remote's IR entry stored under key 0.
                    int irKeycode = 0;
                    if (rogoIrRemote != null) {
                        if (isOn) {
                            int temp = tempSet;
                            // If the mode is not listed in the remote's tempAllowIn, the
                            // temperature field becomes 15 whatever tempSet was; otherwise it is
                            // tempSet - 15, e.g. 25 gives 10.
                            temp = ArrayUtil.hasIntValue(rogoIrRemote.getTempAllowIn(), mode) ?
                                    (temp - 15) : 15;
                            int fan = fanSpeed;
                            // Likewise, a mode missing from fanAllowIn forces fan value 7 in place
                            // of the requested speed.
                            fan = ArrayUtil.hasIntValue(rogoIrRemote.getFanAllowIn(), mode) ?
                                    fan : 7;

                            // Key code bits: power flag, mode (3), temperature (4), fan (3), then "11111"
                            String binary = "1";
                            // Example: mode 1, temperature 25 (field 10), fan 2 build "1" + "001"
                            // + "1010" + "010" + "11111", sixteen characters, which getUShort then
                            // turns into the key code.
                            binary += ByteUtil.getBinary(mode, 3);
                            binary += ByteUtil.getBinary(temp, 4);
                            binary += ByteUtil.getBinary(fan, 3);
                            binary += "11111";
                            ILogR.D(TAG, "testAcIrRemote", "binary", binary);
                            irKeycode = ByteUtil.getUShort(binary);
                        }

                        // The command is sent only if IR data is stored for this remote uuid and
                        // key code; if the data or the remote is missing, nothing is sent and the
                        // callback is not called.
                        RogoIrData irData = RogoApp.dao().getItem(RogoIrData.class, DaoConst.DAO_UUID_KEY,
                                rogoIrRemote.getUuid(), irKeycode);
                        ILogR.D(TAG, "testAcIrRemote", "keyCode", irKeycode, irData, rogoIrRemote.getUuid());
                        if (irData != null) {
                            service.controlDevice(devId, 1, 0, false, ackStatusCallback,
                                    82, irKeycode);
                        }
                    }
                    break;
                default:
                    ILogR.D(TAG, "protocol currently is not support", rogoDevice.getProtocolCtl());
                    break;
            }
        } else {
            ILogR.D(TAG, "controlAc but not found device");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
    }

    @Override
    public void controlMode(String devId, int mode, AckStatusCallback ackStatusCallback) {
        // Mode is forwarded without a range check, as values 17 then mode on element 1.
        service.controlDevice(devId, 1, 0, false, ackStatusCallback,
                17, mode);
    }

    @Override
    public void controlTempSet(String devId, int tempSet, AckStatusCallback ackStatusCallback) {
        // Unlike controlAc, this path accepts only 18..30 and sends values 20 then tempSet.
        if (tempSet < 18 || tempSet > 30) {
            ILogR.D(TAG, "controlTempSet but tempSEt should be from 18 to 30");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        service.controlDevice(devId, 1, 0, false, ackStatusCallback,
                20, tempSet);
    }

    @Override
    public void controlFanSpeed(String devId, int fanSpeed, AckStatusCallback ackStatusCallback) {
        // Accepted speeds are 0 to 4 and 7, the same set controlAc accepts; any other value is
        // rejected before sending.
        switch (fanSpeed) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                service.controlDevice(devId, 1, 0, false, ackStatusCallback,
                        19, fanSpeed);
                break;
            default:
                ILogR.D(TAG, "controlFanSpeed but fanSpeed should be from 0 1 2 3 4 7");
                if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                        IoTAckStatus.FailureByInput, -1);
                break;
        }
    }

    @Override
    public void controlFanSwing(String devId, int fanSwing, AckStatusCallback ackStatusCallback) {
        // Besides 0 to 3, the value 255 is accepted and sent unchanged.
        switch (fanSwing) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 255:
                service.controlDevice(devId, 1, 0, false, ackStatusCallback,
                        18, fanSwing);
                break;
            default:
                ILogR.D(TAG, "controlFanSwing but fanswing should be from 0 1 2 3");
                if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                        IoTAckStatus.FailureByInput, -1);
                break;
        }
    }

    @Override
    public void controlGroupPower(String id, boolean isOn, int clusterId, AckStatusCallback ackStatusCallback) {
        // A null id switches to the app's location id with the second argument true, so the whole
        // location is switched instead of one group. The caller's callback is not passed on.
        if (id != null) {
            service.controlGroup(id, false, 0, clusterId, false,
                    currentAck, 1, isOn ? 1 : 0);
        } else {
            service.controlGroup(service.getAppLocationIdInternal(), true, 0, clusterId, false,
                    currentAck, 1, isOn ? 1 : 0);
        }
    }

    @Override
    public void controlDevicePower(String devId, int element, boolean isOn,
                                   AckStatusCallback ackStatusCallback) {
        // Element must lie in 0..49152 inclusive; values outside the range are rejected before the
        // service is called.
        if (element < 0 || element > 49152) {
            ILogR.D(TAG, "controlDevicePower but element should be from 0 and 49152");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        service.controlDevice(devId, element, 0, false, currentAck,
                1, isOn ? 1 : 0);
    }

    @Override
    public void controlDevicePower(String devId, int[] elements, boolean isOn, AckStatusCallback ackStatusCallback) {
        ILogR.D(TAG, "controlDevicePower start");
        // Only a null array is rejected; an empty array is passed through to the service.
        if (elements == null) {
            ILogR.D(TAG, "controlDevicePower but elements null");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        service.controlDevice(devId, elements, 0, false, currentAck,
                1, isOn ? 1 : 0);
    }

    @Override
    public void controlDevicePower(IoTDevice ioTDevice, boolean isOn,
                                   AckStatusCallback ackStatusCallback) {
        ILogR.D(TAG, "controlDevicePower: ", isOn);
        // Only the first entry of the device's element ids is switched, so the device must have at
        // least one element.
        service.controlDevice(ioTDevice.getUuid(), ioTDevice.getElementIds()[0], 0, false, currentAck,
                1, isOn ? 1 : 0);
    }

    @Override
    public void controlLightHsv(String id, boolean isGroup, float[] hsv, AckStatusCallback ackStatusCallback) {
        // Each part is range-checked in order (array shape, then hue 0..360, saturation 0..1,
        // value 0..1), and the first failure reports FailureByInput and returns.
        if (hsv == null || hsv.length != 3) {
            ILogR.D(TAG, "controlLightHsv failure hsv wrong format", Arrays.toString(hsv));
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        if (hsv[0] < 0 || hsv[0] > 360) {
            ILogR.D(TAG, "controlLightHsv failure by hue should be 0f and 360f");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        if (hsv[1] < 0 || hsv[1] > 1) {
            ILogR.D(TAG, "controlLightHsv failure by saturation should be 0f and 1f");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        if (hsv[2] < 0 || hsv[2] > 1) {
            ILogR.D(TAG, "controlLightHsv failure by value should be 0f and 1f");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        // Hue is scaled by 10 and saturation and value by 1000, then truncated toward zero, behind
        // the leading 31. Example: {180.5, 0.5, 1.0} becomes {31, 1805, 500, 1000}.
        int[] hsvWithType = new int[]{31, (int) (hsv[0] * 10),
                (int) (hsv[1] * 1000), (int) (hsv[2] * 1000)};
        // For groups a null id means the whole app location, passed with the second argument true;
        // a device id goes to controlDevice with no element argument.
        if (isGroup) {
            if (id != null) {
                service.controlGroup(id, false, 0,
                        2, false,
                        currentAck, hsvWithType);
            } else {
                service.controlGroup(service.getAppLocationIdInternal(), true, 0,
                        2, false,
                        currentAck, hsvWithType);
            }
        } else {
            service.controlDevice(id, 0, false, currentAck,
                    hsvWithType);
        }
    }

    @Override
    public void controlDimKelvin(String id, boolean isGroup, int dim, int kelvin,
                                 AckStatusCallback ackStatusCallback) {
        // Brightness is checked against 0..1000 and kelvin against 800..20000 before anything is
        // sent.
        if (dim < 0 || dim > 1000) {
            ILogR.D(TAG, "controlDimKelvin failure by brightness should be 0 and 1000");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        if (kelvin < 800 || kelvin > 20000) {
            ILogR.D(TAG, "controlDimKelvin failure by kelvin should be 800 and 20000");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        // A group is passed as the RogoGroup record read by uuid, and a null id sends to the
        // RogoLocation of the app location; the values are 30, dim, kelvin for every target.
        if (isGroup) {
            if (id != null) {
                service.controlGroup(RogoApp.dao().getItem(
                        RogoGroup.class, "uuid", id), 0,
                        2, false,
                        currentAck,
                        30, dim, kelvin);
            } else {
                service.controlLocation(RogoApp.dao().getItem(RogoLocation.class, "uuid",
                        service.getAppLocationIdInternal()), 0,
                        2, false,
                        currentAck,
                        30, dim, kelvin);
            }
        } else {
            service.controlDevice(id, 0,
                    false, currentAck,
                    30, dim, kelvin);
        }
    }

    @Override
    public void controlDim(String id, boolean isGroup, int dim,
                           AckStatusCallback ackStatusCallback) {
        // Same target routing as controlDimKelvin, with values 28 then dim.
        if (dim < 0 || dim > 1000) {
            ILogR.D(TAG, "controlDim failure by brightness should be 0 and 1000");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        if (isGroup) {
            if (id != null) {
                service.controlGroup(RogoApp.dao().getItem(
                        RogoGroup.class, "uuid", id), 0,
                        2, false,
                        currentAck,
                        28, dim);
            } else {
                service.controlLocation(RogoApp.dao().getItem(RogoLocation.class, "uuid",
                        service.getAppLocationIdInternal()), 0,
                        2, false,
                        currentAck,
                        28, dim);
            }
        } else {
            service.controlDevice(id, 0,
                    false, currentAck,
                    28, dim);
        }
    }

    @Override
    public void controlKelvin(String id, boolean isGroup, int kelvin,
                              AckStatusCallback ackStatusCallback) {
        // Same target routing as controlDimKelvin, with values 29 then kelvin.
        if (kelvin < 800 || kelvin > 20000) {
            ILogR.D(TAG, "controlKelvin failure by kelvin should be 800 and 20000");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        if (isGroup) {
            if (id != null) {
                service.controlGroup(RogoApp.dao().getItem(
                        RogoGroup.class, "uuid", id), 0,
                        2, false,
                        currentAck,
                        29, kelvin);
            } else {
                service.controlLocation(RogoApp.dao().getItem(RogoLocation.class, "uuid",
                        service.getAppLocationIdInternal()), 0,
                        2, false,
                        currentAck,
                        29, kelvin);
            }
        } else {
            service.controlDevice(id, 0, false, currentAck,
                    29, kelvin);
        }
    }


    @Override
    public void controlDimKelvin(String id, boolean isGroup, float dim, float kelvin,
                                 AckStatusCallback ackStatusCallback) {
        // Both inputs are fractions in 0..1; out-of-range values are rejected here before the int
        // overload runs its own checks.
        if (dim < 0 || dim > 1) {
            ILogR.D(TAG, "controlDimKelvin failure by brightness should be 0f and 1F");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        if (kelvin < 0 || kelvin > 1) {
            ILogR.D(TAG, "controlDimKelvin failure by kelvin should be 0f and 1F");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        // Brightness maps linearly onto 0..1000 and kelvin onto 2700..6500, truncated. Example:
        // dim 0.5 and kelvin 0.25 give 500 and 2700 + 3800 * 0.25 = 3650. Both ends (0 gives 2700,
        // 1 gives 6500) stay inside the 800..20000 range the int overload checks.
        int dimInt = (int) (dim * 1000f);
        float kelvinMin = 2700f;
        float kelvinMax = 6500f;
        int kelvinInt = (int) (kelvinMin + ((kelvinMax - kelvinMin) * kelvin));

        controlDimKelvin(id, isGroup, dimInt,
                kelvinInt, ackStatusCallback);
    }

    @Override
    public void controlDim(String id, boolean isGroup, float dim, AckStatusCallback ackStatusCallback) {
        if (dim < 0 || dim > 1) {
            ILogR.D(TAG, "controlDim failure by brightness should be 0f and 1F");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        // Example: 0.755 becomes (int) 755.0, so 755 is sent; any accepted fraction lands in
        // 0..1000.
        int dimInt = (int) (dim * 1000f);

        controlDim(id, isGroup, dimInt, ackStatusCallback);
    }


    @Override
    public void controlBrightness(String id, boolean isGroup, boolean isUp, AckStatusCallback ackStatusCallback) {
        // The step direction is chosen only by this value, 320 for up and 321 for down, sent as
        // the only value with the same group, location or device routing as the other light
        // controls.
        int clusterId = isUp ? 320 : 321;
        if (isGroup) {
            if (id != null) {
                service.controlGroup(RogoApp.dao().getItem(
                        RogoGroup.class, "uuid", id), 0,
                        2, false,
                        currentAck,
                        clusterId);
            } else {
                service.controlLocation(RogoApp.dao().getItem(RogoLocation.class, "uuid",
                        service.getAppLocationIdInternal()), 0,
                        2, false,
                        currentAck,
                        clusterId);
            }
        } else {
            service.controlDevice(id, 0, false, currentAck,
                    clusterId);
        }
    }

    @Override
    public void controlKelvin(String id, boolean isGroup, float kelvin,
                              AckStatusCallback ackStatusCallback) {
        if (kelvin < 0 || kelvin > 1) {
            ILogR.D(TAG, "controlKelvin failure by kelvin should be 0f and 1F");
            if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                    IoTAckStatus.FailureByInput, -1);
            return;
        }
        float kelvinMin = 2700f;
        float kelvinMax = 6500f;
        // Same mapping as the float controlDimKelvin: 0 gives 2700, 1 gives 6500, and 0.5 gives
        // 4600.
        int kelvinInt = (int) (kelvinMin + ((kelvinMax - kelvinMin) * kelvin));

        controlKelvin(id, isGroup, kelvinInt, ackStatusCallback);
    }

    @Override
    public void controlMotorCurtain(String id, boolean isGroup, int curtainMode, AckStatusCallback ackStatusCallback) {
        // Only modes 0, 1 and 2 are sent. The values are 2, the mode, then 100 for mode 1 and 0
        // otherwise, so mode 1 sends {2, 1, 100} and mode 2 sends {2, 2, 0}.
        switch (curtainMode) {
            case 0:
            case 1:
            case 2:
                if (isGroup) {
                    if (id != null) {
                        service.controlGroup(RogoApp.dao().getItem(
                                RogoGroup.class, "uuid", id), 0,
                                5, false, currentAck,
                                2, curtainMode, curtainMode == 1 ? 100 : 0);
                    } else {
                        ILogR.D(TAG, "controlMotorCurtain:location:", id);
                        service.controlLocation(RogoApp.dao().getItem(RogoLocation.class, "uuid",
                                service.getAppLocationIdInternal()), 0,
                                5, false, currentAck,
                                2, curtainMode, curtainMode == 1 ? 100 : 0);
                    }
                } else {
                    ILogR.D(TAG, "controlMotorCurtain:device:", id);
                    service.controlDevice(id, 0, false, currentAck,
                            2, curtainMode, curtainMode == 1 ? 100 : 0);
                }
                break;
            default:
                ILogR.D(TAG, "controlMotorCurtain curtainMode should be 0 1 2");
                if (ackStatusCallback != null) ackStatusCallback.onStatus(-1,
                        IoTAckStatus.FailureByInput, -1);
                break;
        }
    }

    @Override
    public void controlMovingMotor(String id, boolean isGroup, int movingTo, AckStatusCallback ackStatusCallback) {
        // Uses the same value layout as controlMotorCurtain with mode 3 and the target position as
        // its third value, always as a device command whatever isGroup says, and with no range
        // check.
        service.controlDevice(id, 0, false, currentAck,
                2, 3, movingTo);
    }

    @Override
    public void setMotorType(String id, int motorType, AckStatusCallback ackStatusCallback) {
        // Only the id and the type reach the service; the callback is not passed on.
        service.setMotorType(id, motorType);
    }

    @Override
    public void calibMotor(String id, int mode, AckStatusCallback ackStatusCallback) {
        // Only the id and the mode reach the service; the callback is not passed on.
        service.calibMotor(id, mode);
    }

    @Override
    public void controlLock(String id, int lockValue, AckStatusCallback ackStatusCallback) {
        // Element 1 receives 3 then lockValue, and lockValue is not range-checked.
        service.controlDevice(id, 1, 0, false, currentAck,
                3, lockValue);
    }

    @Override
    public void getDeviceRemote(String devId, RequestCallback<IoTIrRemote> requestCallback) {
        // This default remote (modes, 18..30 temperature range, fan speeds and the allow-in lists)
        // is returned when no device id is given and for protocol 9 devices without a stored
        // remote.
        IoTIrRemote ioTIrRemoteDefault = new IoTIrRemote();
        int[] mode = new int[]{1, 0, 2, 4, 3};
        int[] temp = new int[]{18, 30};
        int[] fan = new int[]{0, 1, 2, 3, 4};
        ioTIrRemoteDefault.setFans(fan);
        ioTIrRemoteDefault.setTempRange(temp);
        ioTIrRemoteDefault.setModes(mode);
        ioTIrRemoteDefault.setFanAllowIn(new int[]{2, 1, 4});
        ioTIrRemoteDefault.setTempAllowIn(new int[]{1, 3});

        // Lookup order: device type 0x60 first, then by control protocol 8, 9 or other; an unknown
        // uuid ends in onFailure "device not exist".
        if (devId != null) {
            RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);

            // For type 0x60 the remote stored in the device's extra info wins; otherwise one is
            // built from the first element's info.
            if (rogoDevice != null && rogoDevice.getDevType() == 0x60) {
                IoTIrRemote remote = null;
                if (rogoDevice.getExtraInfo().getIoTRemote() != null) {
                    remote = rogoDevice.getExtraInfo().getIoTRemote();
                }
                if (remote == null) {
                    // If the first element has no info, remote stays null and onSuccess receives
                    // null.
                    IoTElementInfo elementInfo = rogoDevice.getElementInfos().get(rogoDevice.getElementIds()[0]);
                    if (elementInfo != null) {
                        int[] _temp = elementInfo.getTempRange();
                        int[] _mode = elementInfo.getModes();
                        int[] _fan = elementInfo.getFans();
                        int[] _fanAllowIn = elementInfo.getFanAllowIn();
                        int[] _tempAllowIn = elementInfo.getTempAllowIn();
                        remote = new IoTIrRemote();
                        remote.setTempRange(_temp);
                        remote.setModes(_mode);
                        remote.setFans(_fan);
                        remote.setFanAllowIn(_fanAllowIn);
                        remote.setTempAllowIn(_tempAllowIn);
                    }
                }
                requestCallback.onSuccess(remote);
                return;
            }

            if (rogoDevice != null) {
                // Protocol 8 remotes are stored under the device uuid, unlike the final branch,
                // which keys them by network address.
                if (rogoDevice.getProtocolCtl() == 8) {
                    IoTIrRemote ir_msg = RogoApp.dao().getItem(RogoIrRemote.class, IoTIrRemote.class,
                            "uuid", rogoDevice.getUuid());
                    if (ir_msg != null) {
                        requestCallback.onSuccess(ir_msg);
                    } else if (rogoDevice.getNwkAddrInt() <= 320000) {
                        RogoDevice finalRogoDevice = rogoDevice;
                        // After a successful sync the remote is read from the store again and
                        // reported only if found; a failed sync forwards its error code and
                        // message.
                        service.getCloudSyncApi().syncIrRemoteLib(rogoDevice.getManufacturer(),
                                rogoDevice.getDevType(), rogoDevice.getNwkAddrInt(), new SuccessStatusCallback() {
                                    @Override
                                    public void onSuccess() {
                                        IoTIrRemote ir_msg = RogoApp.dao().getItem(RogoIrRemote.class, IoTIrRemote.class,
                                                "uuid", finalRogoDevice.getUuid());
                                        if (ir_msg != null) {
                                            requestCallback.onSuccess(ir_msg);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String message) {
                                        requestCallback.onFailure(errorCode, message);
                                    }
                                });
                    } else {
                        requestCallback.onFailure(-1, "remote not found");
                    }
                } else if (rogoDevice.getProtocolCtl() == 9) {
                    if (rogoDevice.getExtraInfo().getIoTRemote() != null) {
                        requestCallback.onSuccess(rogoDevice.getExtraInfo().getIoTRemote());
                    } else {
                        requestCallback.onSuccess(ioTIrRemoteDefault);
                    }
                } else {
                    // Any other protocol looks the remote up by rid equal to the device's network
                    // address, with the same sync fallback as protocol 8.
                    IoTIrRemote ir_msg = RogoApp.dao().getItem(RogoIrRemote.class, IoTIrRemote.class,
                            "rid", rogoDevice.getNwkAddrInt());
                    if (ir_msg != null) {
                        requestCallback.onSuccess(ir_msg);
                    } else if (rogoDevice.getNwkAddrInt() <= 320000) {
                        RogoDevice finalRogoDevice1 = rogoDevice;
                        service.getCloudSyncApi().syncIrRemoteLib(rogoDevice.getManufacturer(),
                                rogoDevice.getDevType(), rogoDevice.getNwkAddrInt(), new SuccessStatusCallback() {
                                    @Override
                                    public void onSuccess() {
                                        IoTIrRemote ir_msg = RogoApp.dao().getItem(RogoIrRemote.class, IoTIrRemote.class,
                                                "rid", finalRogoDevice1.getNwkAddrInt());
                                        if (ir_msg != null) {
                                            requestCallback.onSuccess(ir_msg);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode, String message) {
                                        requestCallback.onFailure(errorCode, message);
                                    }
                                });
                    } else {
                        requestCallback.onFailure(-1, "remote not found");
                    }
                }
                return;
            }
            requestCallback.onFailure(-1, "device not exist");
        } else {
            // With no device id the caller always gets the default remote.
            requestCallback.onSuccess(ioTIrRemoteDefault);
        }
    }

    @Override
    public void get3rdCameraInfo(String uuid, RequestCallback<IoT3rdCameraInfo> callback) {
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", uuid);
        // Only a device whose link value is 64 can have camera info; any other value fails with
        // code 31.
        if (rogoDevice.getLink() == 64) {

            RogoLinking linking = RogoApp.dao().getItem(RogoLinking.class, "uuid", rogoDevice.getLinkId());

            ILogR.D(TAG, "get3rdCameraInfo: ", new JsonUtils().toJson(linking));
            if (linking != null && linking.getLinkingInfo() != null) {
                // A locally stored linking with linking info is enough to answer at once, with no
                // cloud call.
                callback.onSuccess(get3rdCameraInfo(rogoDevice, linking));
            } else {
                // If the linking is missing locally, a cloud sync runs first. After the sync, only
                // the re-read linking is reported either way, and a sync failure is forwarded.
                service.getCloudSyncApi().syncLinking(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        RogoLinking linking = RogoApp.dao().getItem(RogoLinking.class, "uuid", rogoDevice.getLinkId());
                        if (linking == null || linking.getLinkingInfo() == null) {
                            callback.onFailure(31, "Camera info not found");
                        } else {
                            callback.onSuccess(get3rdCameraInfo(rogoDevice, linking));
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        callback.onFailure(errorCode, message);
                    }
                });
            }
        } else {
            callback.onFailure(31, "Camera info not found");
        }
    }

    /**
     * Combines the device's series number and event support with the linking's access token; the
     * caller must have checked that the linking info is not null.
     */
    private IoT3rdCameraInfo get3rdCameraInfo(RogoDevice rogoDevice, RogoLinking linking) {
        IoT3rdCameraInfo ioT3rdCameraInfo = new IoT3rdCameraInfo();
        ioT3rdCameraInfo.setSeriesNo(rogoDevice.getExtraInfo().getSeriesNo());
        ioT3rdCameraInfo.setEventSupport(rogoDevice.getExtraInfo().getEventSupport());
        ioT3rdCameraInfo.setAccessToken(linking.getLinkingInfo().getAccessToken());
        return ioT3rdCameraInfo;
    }

    @Override
    public void setDeviceSetting(String devId, int ep, int[] attributeValueArray,
                                 AckStatusCallback ackStatusCallback) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        if (device != null) {
            RogoProductModel productModel = RogoApp.dao().getItem(RogoProductModel.class,
                    "modelId", device.getProductId());
            // The device must exist in the store; if it does not, the error is only logged and the
            // callback is not called.
            service.setDeviceSetting(device, ep, attributeValueArray, ackStatusCallback);
        } else {
            ILogR.E("setDeviceSetting ", "Device not found");
        }
    }

    @Override
    public void setEqualizerSetting(String devId, int[] equalizerSetting,
                                    AckStatusCallback ackStatusCallback) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        if (device != null) {
            // The setting is sent only when the device exists; otherwise the method returns
            // without calling the callback.
            service.setEqualizerSetting(devId, equalizerSetting, ackStatusCallback);
        }
    }

    @Override
    public void controlDeviceAttribute(String devId, int[] elementIds, int[] attributeValueArray,
                                       AckStatusCallback ackStatusCallback) {
        // The attribute values are sent as given, with the caller's own callback, so unlike the
        // power and lighting helpers this path reports the device's reply.
        service.controlDevice(devId, elementIds, 0, false,
                ackStatusCallback, attributeValueArray);
    }

    @Override
    public void locatePositionDevice(String devId, int secondsTimeout, SuccessStatus callback) {
        // Any earlier locate request is removed first, so at most one locate ack stays registered
        // in this handler.
        stopLocatePositionDevice();
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);
        if (device != null) {
            // This overload passes the device's network address where the other overload passes
            // the element, and it sends nothing for an unknown uuid.
            ackLocatePositionDevice = service.requestLocatePositionDevice(devId,
                    device.getNwkAddrInt(), secondsTimeout, callback);
        }
    }

    @Override
    public void locatePositionDevice(String devId, int element, int secondTimeOut, SuccessStatus callback) {
        stopLocatePositionDevice();
        ackLocatePositionDevice = service.requestLocatePositionDevice(devId,
                element, secondTimeOut, callback);
    }

    @Override
    public void requestSelfTestDevice(String devId, int secondsTimeout,
                                      SuccessRequestCallback successRequestCallback) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);

        if (device != null) {
            // The test targets the first of the device's element ids; an unknown device fails with
            // -1 "device not found" without contacting the service.
            requestSelfTestDevice(devId, device.getElementIds()[0], secondsTimeout, successRequestCallback);
        } else {
            successRequestCallback.onFailure(-1, "device not found");
        }
    }

    @Override
    public void requestSelfTestDevice(String devId, int element, int secondsTimeout,
                                      SuccessRequestCallback successRequestCallback) {
        // Removing the previous self-test ack before starting keeps one registered at a time, and
        // the new ack is stored so stopSelfTestDevice can remove it.
        stopSelfTestDevice();
        ackSelfTestDevice = service.requestSelfTestDevice(devId, element,
                secondsTimeout, successRequestCallback);
    }

    @Override
    public void requestSelfTestDeviceNwk(String devId, int secondsTimeout,
                                         RequestCallback<HashMap<String, IoTSelfTestResult>> resultCallback) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class,
                "uuid", devId);
        if (device != null) {
            // As in requestSelfTestDevice, the first element is used, and an unknown device fails
            // with -1 before any network request.
            requestSelfTestDeviceNwk(devId, device.getElementIds()[0],
                    secondsTimeout, resultCallback);
        } else {
            resultCallback.onFailure(-1, "device not found");
        }
    }

    @Override
    public void requestSelfTestDeviceNwk(String devId, int element, int secondsTimeout,
                                         RequestCallback<HashMap<String, IoTSelfTestResult>> resultCallback) {
        // Same replace-then-store order as the other self-test, tracked in its own field so both
        // kinds can run at once.
        stopSelfTestDeviceNwk();
        ackSelfTestDeviceNwk = service.requestSelfTestDeviceNetwork(
                devId, element, secondsTimeout, resultCallback);
    }


    @Override
    public void stopLocatePositionDevice() {
        // Unregistering the ack from the service and clearing the field make a second stop call do
        // nothing.
        if (ackLocatePositionDevice != null) {
            service.removeAckCallback(ackLocatePositionDevice);
            ackLocatePositionDevice = null;
        }
    }

    @Override
    public void stopSelfTestDevice() {
        if (ackSelfTestDevice != null) {
            service.removeAckCallback(ackSelfTestDevice);
            ackSelfTestDevice = null;
        }
    }

    @Override
    public void stopSelfTestDeviceNwk() {
        if (ackSelfTestDeviceNwk != null) {
            service.removeAckCallback(ackSelfTestDeviceNwk);
            ackSelfTestDeviceNwk = null;
        }
    }

    @Override
    public void silenceAlarm(String devId, SuccessStatus callback) {
        RogoDevice device = RogoApp.dao().getItem(RogoDevice.class,
                "uuid", devId);
        if (device != null) {
            // Only a device found in the store is sent the silence request; otherwise the callback
            // reports false at once.
            service.requestSilenceAlarm(devId, callback);
        } else {
            callback.onStatus(false);
        }
    }
}
