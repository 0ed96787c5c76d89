/*
 * Answers device-state queries by delegating to three places: object state comes from RogoApp,
 * ping requests go to the service, and sensor logs are read through RogoApp's dao. Each ping
 * overload without a callback passes null to the overload that takes one. The callback overloads
 * wrap the caller's callback in an AckStatusCallback built with 5000 and turn the ack status into
 * onSuccess or onFailure. Reading a sensor log takes two steps: first find the stored
 * RogoLogSensor for the device and the element/attribute pair to get its cp, then fetch the log
 * keyed by devId, elm, attr and that cp.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.Calendar;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.entity.RogoLogSensor;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;
import rogo.iot.module.utils.ByteUtil;

public class StateHandlerImpl implements StateHandler {
    private final RogoSmartAppService service;

    private final String TAG = "StateHandler";

    public StateHandlerImpl(RogoSmartAppService rogoServiceCore) {
        service = rogoServiceCore;
    }

    @Override
    public IoTObjState getObjState(String uuid) {
        return RogoApp.getObjState(uuid);
    }

    @Override
    public void pingLogSensorDevice(String devId, int elm, int attr) {
        // Takes the year and day of year from the current time (Calendar.getInstance uses the
        // default time zone), so a ping without a date targets today's log.
        Calendar calendar = Calendar.getInstance();
        int year = TimeUtil.getYear(calendar);
        int day = TimeUtil.getDayOfYear(calendar);
        service.pingLogSensorDevice(devId, elm, attr, year, day);
    }

    @Override
    public void pingLogSensorDevice(String devId, int elm, int attr, int year, int day) {
        service.pingLogSensorDevice(devId, elm, attr, year, day);
    }

    @Override
    public void pingDeviceState(final String devId) {
        pingDeviceState(devId, null);
    }

    @Override
    public void pingDeviceState(final String devId, final SuccessRequestCallback callback) {
        // Timeout and RepliedStatusFailure both become onFailure(-1, status name). Statuses
        // outside the switch are ignored. With a null callback the ack is still handled but
        // nothing is reported.
        service.pingDeviceState(devId, new AckStatusCallback(5000) {

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
                switch (status) {
                    case Timeout:
                    case RepliedStatusFailure:
                        if (callback != null) {
                            callback.onFailure(-1, status.name());
                        }
                        break;
                    case RepliedStatusSuccess:
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void pingDeviceStateWithSubDevice(final String devId) {
        pingDeviceStateWithSubDevice(devId, null);
    }

    @Override
    public void pingDeviceStateWithSubDevice(final String devId, final SuccessRequestCallback callback) {
        // Uses the same status mapping as pingDeviceState, but sends the request through the
        // service's sub-device option call.
        service.pingDeviceStateWithSubDeviceOption(devId, new AckStatusCallback(5000) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int statusCode) {
                switch (status) {
                    case RepliedStatusSuccess:
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        break;
                    case RepliedStatusFailure:
                    case Timeout:
                        if (callback != null) {
                            callback.onFailure(-1, status.name());
                        }
                        break;
                }
            }
        });
    }

    @Override
    public IoTLogSensor getSensorLog(String devId, int elm, int attr) {
        // This value from ByteUtil.combineShortToInt(elm, attr) is the sort key that is matched
        // against DAO_DEVID_SORTID, together with devId.
        long tidInfo = ByteUtil.combineShortToInt(elm, attr);
        ILogR.D(TAG, "getSensorLog", tidInfo);
        RogoLogSensor rogoSensorInfo = RogoApp.dao().getItem(
                RogoLogSensor.class,
                DaoConst.DAO_DEVID_SORTID, devId, tidInfo);
        if (rogoSensorInfo != null) {
            // The stored record supplies cp for the four-argument overload. When no record
            // matches, only a debug log is written and null is returned.
            return getSensorLog(devId, elm, attr, rogoSensorInfo.getCp());
        } else {
            ILogR.D(TAG, "getSensorLog not found tidInfo", tidInfo);
        }
        return null;
    }

    @Override
    public IoTLogSensor getSensorLog(String devId, int elm, int attr, int cp) {
        // The dao reads a RogoLogSensor row matching all four keys and returns it typed as
        // IoTLogSensor.
        IoTLogSensor ioTLogSensor = RogoApp.dao().getItem(
                RogoLogSensor.class, IoTLogSensor.class,
                DaoConst.DAO_DEVID_ELM_ATTR_CP, devId, elm, attr, cp);
        return ioTLogSensor;
    }
}
