/*
 * Implements the smart-feature API on top of a local DAO, reached through RogoApp.dao(), and a
 * RogoSmartAppService that performs binding and cloud calls. Read methods query stored RogoSmart,
 * schedule, cmd and trigger records, many of them scoped to the service's current app location,
 * and return them as the SDK's IoT types. Write methods share one pattern: validate the input,
 * load the referenced smart and device records, build or update an entity, hand it to the service,
 * and in the callback usually re-read the stored record so the caller gets the DAO's view.
 * Compound operations chain these steps, for example creating a smart, then binding a schedule,
 * then deleting the smart again if the bind fails. Write methods report outcomes only through the
 * supplied RequestCallback, mostly with code -1 for local validation failures.
 */
package rogo.iot.module.rogocoreimpl.impl.implsdk.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTReverseOnOff;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartAirConditioner;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartMotionNotDetected;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartNotification;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.app.utils.SmartUtils;
import rogo.iot.module.rogocoreimpl.cloudsync.callback.RequestHttpCallback;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartCmd;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;
import rogo.iot.module.rogocoreimpl.service.RogoSmartAppService;

/**
 * Apart from the log tag and the service, the handler keeps no fields, so each lookup goes back to
 * the DAO and sees whatever is stored at that moment.
 */
public class SmartFeatureHandlerImpl implements SmartFeatureHandler {

    private final String TAG = "SmartFeatureHandler";

    /**
     * Supplies the current location id, the cloud sync API and the bind and unbind operations;
     * each write path calls into it.
     */
    private RogoSmartAppService service;

    public SmartFeatureHandlerImpl(RogoSmartAppService service) {
        this.service = service;
    }

    @Override
    public IoTSmart get(String id) {
        // Looks up by uuid and maps the stored RogoSmart to an IoTSmart. The create callbacks
        // below use this to hand the caller the stored smart rather than the HTTP response.
        return RogoApp.dao().getItem(RogoSmart.class, IoTSmart.class, "uuid", id);
    }

    @Override
    public Collection<IoTSmart> getAll() {
        ILogR.D(TAG, "getAll");

        // Only smarts whose locId equals the service's current app location are returned, so
        // switching location changes the result.
        return RogoApp.dao().getItems(RogoSmart.class, IoTSmart.class, "locId", service.getAppLocationIdInternal());
    }

    @Override
    public Collection<IoTSmart> getSmartByType(int type){

        // Filters on both type and current location through a combined DAO key, unlike
        // getSmartByOwner, which ignores location.
        Collection<IoTSmart> smarts = RogoApp.dao().getItems(RogoSmart.class, IoTSmart.class, DaoConst.DAO_SMARTTYPE_LOCID, type,service.getAppLocationIdInternal());

        ILogR.D(TAG,"getSmartByType",type,smarts.size());
        // Each match is serialised to JSON only for debug logging; the collection is returned
        // unchanged.
        JsonUtils jsonUtils = new JsonUtils();

        for (IoTSmart smart: smarts){
            ILogR.D(TAG,"getSmart",jsonUtils.toJson(smart));
        }

        return smarts;
    }

    @Override
    public Collection<IoTSmart> getSmartByOwner(String ownerId) {
        // Not restricted to the current location, so smarts with this owner in other locations are
        // included.
        return RogoApp.dao().getItems(RogoSmart.class, IoTSmart.class, "ownerId", ownerId);
    }

    @Override
    public IoTSmart findSmartByTime(int hour, int minute, int[] weekdays) {

        // Times are compared as minutes since midnight; 8:30 becomes 8 * 60 + 30 = 510.
        int timeActive = hour * 60 + minute;
        // The key joins the minute value with Arrays.toString of the weekdays, e.g. 510 and {1, 3}
        // give "510[1, 3]", so weekdays match only with the same elements in the same order.
        String compareScheduleInput = timeActive + Arrays.toString(weekdays);
        HashMap<String, Integer> counts = new HashMap<>();
        Collection<IoTSmartSchedule> smartSchedules = RogoApp.dao().getItems(
                RogoSmartSchedule.class, IoTSmartSchedule.class, "locationId", service.getAppLocationIdInternal());

        // Counts matching schedules per ownerId; getSmartSchedule looks schedules up by ownerId
        // with a smart id, so the count is per owning smart.
        for (IoTSmartSchedule s : smartSchedules) {
            // The cheap integer comparison skips building the string key for schedules at other
            // times.
            if (s.getAppTime() == timeActive) {
                String compareSchedule = s.getAppTime() + Arrays.toString(s.getAppWeekdays());
                if (compareScheduleInput.equals(compareSchedule)) {
                    int count = 1;
                    if (counts.containsKey(s.getOwnerId())) {
                        count = counts.get(s.getOwnerId()) + 1;
                    }
                    counts.put(s.getOwnerId(), count);
                }
            }
        }

        // Returns the smart of an owner that has exactly one matching schedule. If several owners
        // qualify, the first one reached in HashMap iteration wins, and that order is not defined.
        // Owners with two or more matches are never returned, and no match at all gives null.
        if (counts.size() > 0) {
            for (Map.Entry<String, Integer> m : counts.entrySet()) {
                if (m.getValue() == 1) {
                    return get(m.getKey());
                }
            }
        }

        return null;
    }

    @Override
    public IoTSmartSchedule findSmartScheduleByTime(int hour, int minute, int[] weekdays) {
        // Uses the same minute-and-weekday key as findSmartByTime, e.g. 7:05 on {2} gives 425 and
        // "425[2]".
        int timeActive = hour * 60 + minute;
        String compareScheduleInput = timeActive + Arrays.toString(weekdays);
        ArrayList<IoTSmartSchedule> mappedScheduleSmartMapId = new ArrayList<>();
        Collection<IoTSmartSchedule> smartSchedules = RogoApp.dao().getItems(
                RogoSmartSchedule.class, IoTSmartSchedule.class, "locationId", service.getAppLocationIdInternal());

        for (IoTSmartSchedule s : smartSchedules) {
            if (s.getAppTime() == timeActive) {
                String compareSchedule = s.getAppTime() + Arrays.toString(s.getAppWeekdays());
                if (compareScheduleInput.equals(compareSchedule)) {
                    mappedScheduleSmartMapId.add(s);
                }
            }
        }

        // Only an unambiguous hit is returned: zero matches and two or more identical schedules
        // both give null.
        if (mappedScheduleSmartMapId.size() == 1) {
            return mappedScheduleSmartMapId.get(0);
        }

        return null;
    }

    @Override
    public void activeSmart(String smartId) {
        // An unknown id is ignored silently; nothing is reported back to the caller.
        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartId);

        if (rogoSmart == null) {
            return;
        }

        service.activeSmart(rogoSmart);
    }

    @Override
    public void requestCheckSync(String smartId) {
        // Returns silently when the smart is missing, the same as activeSmart.
        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartId);

        if (rogoSmart == null) {
            return;
        }

        service.requestCheckSync(rogoSmart);
    }

    @Override
    public void setSmartLabel(final String smartId, String newLabel, final RequestCallback<IoTSmart> requestCallback) {

        // The label change goes through the cloud API; on success the smart is re-read locally by
        // its id, so the caller sees the stored record, not the response object.
        service.getCloudSyncApi().updateSmartLabel(smartId, newLabel, new RequestHttpCallback<RogoSmart>() {

            @Override
            public void onSuccess(RogoSmart rogoSmart) {
                requestCallback.onSuccess(get(smartId));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void createSmart(String label, int type, int subType, String ownerId, final RequestCallback<IoTSmart> requestCallback) {

        // The new smart gets label, type, sub type, owner and the current location. No uuid is set
        // here; the success path reads it from the RogoSmart returned by addSmart and looks up the
        // stored record by it.
        final RogoSmart rogoSmart = new RogoSmart();
        rogoSmart.setLabel(label);
        rogoSmart.setType(type);
        rogoSmart.setSubType(subType);
        rogoSmart.setOwnerId(ownerId);
        rogoSmart.setLocId(service.getAppLocationIdInternal());

        service.getCloudSyncApi().addSmart(rogoSmart, new RequestHttpCallback<RogoSmart>() {

            @Override
            public void onSuccess(RogoSmart rogoSmart) {
                requestCallback.onSuccess(get(rogoSmart.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void createSmartScene(String label, int subType, String ownerId, final RequestCallback<IoTSmart> requestCallback) {
        // Scenes are created as type 0 smarts with the given sub type.
        createSmart(label, 0, subType, ownerId, requestCallback);
    }

    @Override
    public void createSmartAutomation(String label, int subType, int[] timeJob, String ownerId, final RequestCallback<IoTSmart> requestCallback) {
        // Automations are created as type 2 smarts, the only type bindSmartTrigger accepts.
        createSmart(label, 2, subType, ownerId, requestCallback);
    }

    @Override
    public void createSmartSchedule(String label, String ownerId, final RequestCallback<IoTSmart> requestCallback) {
        // Schedules are type 1 smarts with sub type 0; bindSmartSchedule and reboundSmartSchedule
        // accept only type 1.
        createSmart(label, 1, 0, ownerId, requestCallback);
    }

    @Override
    public void createSmartDeviceSchedule(final String label, final String ownerId, final int hour, final int minute, final int[] dayWeeks, final HashMap<Integer, int[]> cmds, final RequestCallback<IoTSmartSchedule> requestCallback) {
        ILogR.D(TAG,"create Smart",hour, minute,label,ownerId);
        createSmartSchedule(label, ownerId, new RequestCallback<IoTSmart>() {

            @Override
            public void onSuccess(IoTSmart ioTSmart) {

                ILogR.D(TAG,"create Smart success");

                // Converts to minutes since midnight, e.g. 6:45 gives 6 * 60 + 45 = 405, the form
                // bindSmartDeviceSchedule receives.
                int timeSchedule = hour * 60 + minute;
                // The bind needs the RogoSmart entity, so the new smart is loaded again from the
                // DAO by the uuid that came back in the create callback.
                final RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", ioTSmart.getUuid());

                service.bindSmartDeviceSchedule(rogoSmart, timeSchedule, dayWeeks, ownerId, cmds, new RequestHttpCallback<RogoSmartSchedule>() {

                    @Override
                    public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {
                        ILogR.D(TAG,"bindSmartDeviceSchedule success");

                        requestCallback.onSuccess(rogoSmartSchedule);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {

                        ILogR.D(TAG,"bindSmartDeviceSchedule failure");

                        // A failed bind would leave an empty schedule smart behind, so it is
                        // deleted through the cloud API. The caller gets the same -1 failure
                        // whether that delete succeeds or not, and the original bind error is not
                        // forwarded.
                        service.getCloudSyncApi().deleteSmart(rogoSmart, new RequestHttpCallback<RogoSmart>() {

                            @Override
                            public void onSuccess(RogoSmart rogoSmart) {
                                requestCallback.onFailure(-1,"create smart schedule failure");
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMsg) {
                                requestCallback.onFailure(-1,"create smart schedule failure");
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                ILogR.D(TAG,"create Smart failure");
                // The create error code and message are replaced by -1 and a fixed message.
                requestCallback.onFailure(-1,"create smart failure");
            }
        });
    }

    @Override
    public void bindSmartSchedule(String smartId, final int time, final int[] weekdays, final RequestCallback<IoTSmartSchedule> requestCallback) {
        // time is minutes since midnight, so 0 is 00:00 and 1439 is 23:59 (24 * 60 - 1); at least
        // one weekday is required.
        if (weekdays == null || weekdays.length == 0 || time < 0 || time > 1439) {
            requestCallback.onFailure(-1, "time or weekday is not valid");
            return;
        }

        final RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartId);
        if (rogoSmart == null) {
            requestCallback.onFailure(-1, "not found smart");
            return;
        }

        // Only type 1 smarts accept a schedule; other types fail without contacting the service.
        switch (rogoSmart.getType()) {
            case 1:

                // SmartUtils decides whether this time clashes with another schedule; a clash is
                // reported as "time already on another schedule".
                if (SmartUtils.isValidSmartSchedule(smartId, time)) {

                    service.bindSmartSchedule(rogoSmart, time, weekdays, new RequestHttpCallback<RogoSmartSchedule>() {

                        @Override
                        public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {
                            // The stored schedule is re-read by uuid so the caller gets the DAO's
                            // copy as an IoTSmartSchedule.
                            requestCallback.onSuccess(RogoApp.dao().getItem(RogoSmartSchedule.class
                                    , IoTSmartSchedule.class, "uuid", rogoSmartSchedule.getUuid()));
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            requestCallback.onFailure(errorCode, errorMsg);
                        }
                    });
                } else {
                    // Not valid input
                    requestCallback.onFailure(-1, "time already on another schedule");
                }

                break;
            default:
                requestCallback.onFailure(-1, "this smart does not allow bind schedule");
                break;
        }
    }

    @Override
    public void reboundSmartSchedule(String smartId, String smartScheduleId, int newTime, int[] newWeekdays, final RequestCallback<IoTSmartSchedule> requestCallback) {
        // Same ranges as bindSmartSchedule: minutes 0 to 1439 and a non-empty weekday list.
        if (newWeekdays == null || newWeekdays.length == 0 || newTime < 0 || newTime > 1439) {
            requestCallback.onFailure(-1, "time or weekday is not valid");
            return;
        }

        final RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartId);
        if (rogoSmart == null) {
            requestCallback.onFailure(-1, "not found smart");
            return;
        }

        switch (rogoSmart.getType()) {
            case 1:

                RogoSmartSchedule rogoSmartSchedule = RogoApp.dao().getItem(RogoSmartSchedule.class
                        , "uuid", smartScheduleId);
                if (rogoSmartSchedule != null) {

                    // The clash check runs only when the time actually changes, so saving a
                    // schedule at its current time with new weekdays does not collide with itself.
                    if(rogoSmartSchedule.getAppTime() != newTime){
                        if (!SmartUtils.isValidSmartSchedule(smartId, newTime)) {
                            // Not valid input
                            requestCallback.onFailure(-1, "time already on another schedule");
                            return;
                        }
                    }

                    // The loaded schedule is changed in place before the service call. Time is set
                    // first, and the weekday setter is given newTime as well, so the weekdays are
                    // set against the new time rather than the stored one.
                    rogoSmartSchedule.setTimeToUtc0(newTime);
                    rogoSmartSchedule.setWeekdaysToUtc0(newTime, newWeekdays);
                    service.reboundSmartSchedule(rogoSmart, rogoSmartSchedule, new RequestHttpCallback<RogoSmartSchedule>() {

                        @Override
                        public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {
                            requestCallback.onSuccess(RogoApp.dao().getItem(RogoSmartSchedule.class
                                    , IoTSmartSchedule.class, "uuid", rogoSmartSchedule.getUuid()));
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            requestCallback.onFailure(errorCode, errorMsg);
                        }
                    });
                } else {
                    requestCallback.onFailure(-1, "not found smart schedule");
                }

                break;
            default:
                requestCallback.onFailure(-1, "this smart does not allow bind schedule");
                break;
        }
    }

    @Override
    public void unboundSmartSchedule(String smartScheduleId, final RequestCallback<IoTSmartSchedule> requestCallback) {

        // Passes the service's result straight through, with no local lookup or validation.
        service.unboundSmartSchedule(smartScheduleId, new RequestHttpCallback<RogoSmartSchedule>() {

            @Override
            public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {
                requestCallback.onSuccess(rogoSmartSchedule);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void unboundSmartDeviceSchedule(String smartScheduleId, final RequestCallback<IoTSmartSchedule> requestCallback) {

        // The schedule is read before unbinding so that its ownerId, the owning smart's id, is
        // still at hand inside the callbacks.
        final RogoSmartSchedule ioTSmartSchedule = RogoApp.dao().getItem(RogoSmartSchedule.class, "uuid", smartScheduleId);

        service.unboundSmartSchedule(smartScheduleId, new RequestHttpCallback<RogoSmartSchedule>() {

            @Override
            public void onSuccess(RogoSmartSchedule rogoSmartSchedule) {

                ILogR.D(TAG,"unboundSmartDeviceSchedule success");

                // Once the schedule is unbound, the whole owning smart is removed, which undoes
                // what createSmartDeviceSchedule set up.
                delete(ioTSmartSchedule.getOwnerId(), new RequestCallback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean aBoolean) {

                        ILogR.D(TAG,"unboundSmartDeviceSchedule complete");

                        requestCallback.onSuccess(ioTSmartSchedule);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {

                        ILogR.D(TAG,"unboundSmartDeviceSchedule not yet complete");

                        // The caller is told success here too, with the schedule read before
                        // unbinding; only the log shows that removing the smart did not complete.
                        requestCallback.onSuccess(ioTSmartSchedule);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                ILogR.D(TAG,"unboundSmartDeviceSchedule failure",errorMsg);

                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    /**
     * Builds or updates the single cmd record for a smart and target, then asks the service to
     * bind it; target and filter are chosen by the caller.
     */
    private void bindSmartCmd(RogoSmart rogoSmart, String targetId, int target, int filter, HashMap<Integer, IoTTargetCmd> cmds, final RequestCallback<IoTSmartCmd> requestCallback) {

        ILogR.D(TAG,"bindSmartCmd");

        // An empty cmd map is rejected before any DAO or service access.
        if (cmds.size() == 0) {
            requestCallback.onFailure(-1, "cmd does not have elements");
            return;
        }

        // Reusing the record found by smart id and target id keeps one cmd per target per smart,
        // so binding again replaces its cmds instead of adding a second record.
        RogoSmartCmd rogoSmartCmd = RogoApp.dao().getItem(RogoSmartCmd.class, DaoConst.DAO_SMARTID_TARGETID, rogoSmart.getUuid(), targetId);
        if (rogoSmartCmd == null) {
            ILogR.D(TAG,"rogoSmartCmd null");

            rogoSmartCmd = new RogoSmartCmd();
            rogoSmartCmd.setSmartId(rogoSmart.getUuid());
        }

        rogoSmartCmd.setTargetId(targetId);
        rogoSmartCmd.setTarget(target);
        // The cmd type is set to 0 on this path.
        rogoSmartCmd.setType(0);
        rogoSmartCmd.setCmds(cmds);
        rogoSmartCmd.setFilter(filter);

        ILogR.D(TAG,"bindSmartCmd",new JsonUtils().toJson(rogoSmartCmd));

        service.bindSmartCmd(rogoSmart, rogoSmartCmd, new RequestCallback<RogoSmartCmd>() {

            @Override
            public void onSuccess(RogoSmartCmd smartCmd) {
                // Returns the stored cmd re-read by uuid, not the object the service passed back.
                requestCallback.onSuccess(RogoApp.dao().getItem(RogoSmartCmd.class, IoTSmartCmd.class
                        , "uuid", smartCmd.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void bindDeviceSmartCmd(String smartId, String devId, HashMap<Integer, IoTTargetCmd> cmds, final RequestCallback<IoTSmartCmd> requestCallback) {

        ILogR.D(TAG,"bindDeviceSmartCmd");

        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartId);
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", devId);

        // Both the smart and the device must already be stored locally.
        if (rogoSmart == null || rogoDevice == null) {
            requestCallback.onFailure(-1, "not found in database");
            return;
        }

        // Device cmds are accepted for type 0 and type 1 smarts, and for type 2 smarts whose sub
        // type is 96, 67, 70 or at most 1. Each accepted path binds with target 1 and the device
        // type as filter. Example: a type 2 smart with sub type 64 gets error code 1, and a smart
        // of any other type gets code 1 as well.
        if (rogoSmart.getType() == 0) {

            bindSmartCmd(rogoSmart, devId, 1, rogoDevice.getDevType(), cmds, requestCallback);
        } else if (rogoSmart.getType() == 2) {

            if (rogoSmart.getSubType() == 96) {
                bindSmartCmd(rogoSmart, devId, 1, rogoDevice.getDevType(), cmds, requestCallback);
            } else if (rogoSmart.getSubType() <= 1 || rogoSmart.getSubType() == 67 || rogoSmart.getSubType() == 70) {

                bindSmartCmd(rogoSmart, devId, 1, rogoDevice.getDevType(), cmds, requestCallback);
            } else {
                requestCallback.onFailure(1, "this smart type does not allow bind device cmd");
            }
        } else if (rogoSmart.getType() == 1) {

            bindSmartCmd(rogoSmart, devId, 1, rogoDevice.getDevType(), cmds, requestCallback);
        } else {
            requestCallback.onFailure(1, "this smart type does not allow bind device cmd abc");
        }
    }

    @Override
    public void unboundSmartCmd(String smartCmdId, final RequestCallback<IoTSmartCmd> requestCallback) {
        // This form passes true, so a failed unbind falls back to removing the cmd through the
        // cloud.
        unboundSmartCmd(smartCmdId, true, requestCallback);
    }

    @Override
    public void unboundSmartCmd(String smartCmdId, final boolean isRequireConfirmFromDevice, final RequestCallback<IoTSmartCmd> requestCallback) {
        // A cmd that is not stored locally is reported with -1 before the service is called.
        final RogoSmartCmd rogoSmartCmd = RogoApp.dao().getItem(RogoSmartCmd.class, "uuid", smartCmdId);
        if (rogoSmartCmd != null) {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartCmd.getSmartId());

            service.unboundSmartCmd(rogoSmart, rogoSmartCmd, new RequestCallback<RogoSmartCmd>() {

                @Override
                public void onSuccess(RogoSmartCmd rogoSmartCmd) {
                    requestCallback.onSuccess(rogoSmartCmd);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {

                    // When the flag is true, a failed unbind is followed by a cloud
                    // removeSmartCmd, and the caller sees that call's outcome; when it is false,
                    // the original failure is passed on.
                    if (isRequireConfirmFromDevice) {

                        service.getCloudSyncApi().removeSmartCmd(rogoSmartCmd, new RequestHttpCallback<RogoSmartCmd>() {

                            @Override
                            public void onSuccess(RogoSmartCmd rogoSmartCmd) {
                                requestCallback.onSuccess(rogoSmartCmd);
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMsg) {
                                requestCallback.onFailure(errorCode, errorMsg);
                            }
                        });
                    } else {
                        requestCallback.onFailure(errorCode, errorMsg);
                    }
                }
            });
        } else {
            requestCallback.onFailure(-1, "not found smart cmd in database");
        }
    }

    @Override
    public Collection<IoTSmartCmd> getSmartCmds(String smartId) {
        return RogoApp.dao().getItems(RogoSmartCmd.class, IoTSmartCmd.class, "smartId", smartId);
    }

    @Override
    public IoTSmartCmd getDeviceSmartCmd(String smartId, String deviceId) {
        // Uses the combined smart-id and target-id key, so it finds the same record that
        // bindSmartCmd updates for a device.
        return RogoApp.dao().getItem(RogoSmartCmd.class, IoTSmartCmd.class, DaoConst.DAO_SMARTID_TARGETID, smartId, deviceId);
    }

    @Override
    public void bindSmartTrigger(IoTSmartTrigger smartTrigger, final RequestCallback<IoTSmartTrigger> requestCallback) {

        // Negative values are rejected for both the main and the extended condition.
        if (smartTrigger.getCondition() < 0 || smartTrigger.getConditionExt() < 0) {
            // Not valid input
            requestCallback.onFailure(-1, "condition -1 is not valid");
            return;
        }

        // Check smart id exist?
        RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartTrigger.getSmartId());
        if (rogoSmart == null) {
            requestCallback.onFailure(-1, "do not found smart");
            return;
        }

        // Check smart support trigger
        boolean isAllow = rogoSmart.getSubType() < 2 || rogoSmart.getSubType() == 96;
        // Triggers are allowed only on type 2 smarts whose sub type is below 2 or equal to 96;
        // e.g. a type 2 smart with sub type 64 fails here.
        if (!isAllow || rogoSmart.getType() != 2) {
            // This smart does not support trigger
            requestCallback.onFailure(-1, "This smart does not allow bind trigger");
            return;
        }

        // Check valid trigger
        if (!SmartUtils.isValidTrigger(smartTrigger, smartTrigger.getType() == 1)) {
            // Not valid input
            requestCallback.onFailure(-1, "trigger input is not correct");
            return;
        }

        // The trigger of this type is looked up by the smart-id-and-type key and reused if
        // present. The trigger of the other type is loaded for the device check below and is also
        // passed to the service together with this one.
        RogoSmartTrigger currTrigger = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, smartTrigger.getSmartId(), smartTrigger.getType());
        RogoSmartTrigger currTriggerOther = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, smartTrigger.getSmartId(), smartTrigger.getOtherType());

        if (currTriggerOther != null) {
            if (currTriggerOther.getDevId().equals(smartTrigger.getDevId())) {
                // does not allow bind 2 triggers on same device
                requestCallback.onFailure(-1, "does not allow bind 2 triggers on same device");
                return;
            }
        }

        // The device is checked only after the other-trigger comparison, so a same-device conflict
        // is reported even when that device is not stored.
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", smartTrigger.getDevId());
        if (rogoDevice == null) {
            // not found this device
            requestCallback.onFailure(-1, "not found this device");
            return;
        }

        // A new trigger gets only its smart id here; type and the remaining fields are copied from
        // the input below, so creating and updating share one path.
        if (currTrigger == null) {
            currTrigger = new RogoSmartTrigger();
            currTrigger.setSmartId(rogoSmart.getUuid());
        }

        currTrigger.setType(smartTrigger.getType());
        currTrigger.setDevId(smartTrigger.getDevId());
        currTrigger.setElm(smartTrigger.getElm());
        currTrigger.setCondition(smartTrigger.getCondition());
        currTrigger.setValue(smartTrigger.getValue());

        currTrigger.setElmExt(smartTrigger.getElmExt());

        // The input's timeCfg is adjusted so its first entry is 2, and a missing timeCfg becomes
        // {2, 0}; for example {1, 30} is sent as {2, 30}.
        if (smartTrigger.getTimeCfg() != null) {
            if (smartTrigger.getTimeCfg()[0] != 2) {
                smartTrigger.getTimeCfg()[0] = 2;
            }
        }

        if (smartTrigger.getTimeCfg() == null) {
            smartTrigger.setTimeCfg(new int[]{2, 0});
        }

        currTrigger.setTimeCfg(smartTrigger.getTimeCfg());
        currTrigger.setTimeJob(smartTrigger.getTimeJob());
        currTrigger.setConditionExt(smartTrigger.getConditionExt());
        currTrigger.setValueExt(smartTrigger.getValueExt());

        // Takes the device's eid and runs after devId and elm are set, as on every trigger bind
        // path in this class.
        currTrigger.invalidateMix(rogoDevice.getEid());
        currTrigger.setLocId(service.getAppLocationIdInternal());

        final JsonUtils jsonUtils = new JsonUtils();

        ILogR.D(TAG,jsonUtils.toJson(currTrigger));

        // Request Http bindSmartTrigger
        service.bindSmartTrigger(rogoSmart, currTrigger, currTriggerOther, new RequestHttpCallback<RogoSmartTrigger>() {

            @Override
            public void onSuccess(RogoSmartTrigger rogoSmartTrigger) {
                // The caller receives the service's trigger object directly, whereas the feature
                // binds below re-read the whole feature from storage.
                requestCallback.onSuccess(rogoSmartTrigger);

                ILogR.D(TAG,"Success ",jsonUtils.toJson(rogoSmartTrigger));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void unboundSmartTrigger(String smartTriggerId, final RequestCallback<IoTSmartTrigger> requestCallback) {
        // Only a trigger found in the DAO reaches the service, together with the smart it belongs
        // to.
        RogoSmartTrigger rogoTrigger = RogoApp.dao().getItem(RogoSmartTrigger.class, "uuid", smartTriggerId);
        if (rogoTrigger != null) {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoTrigger.getSmartId());

            service.unboundSmartTrigger(rogoSmart, rogoTrigger, new RequestCallback<RogoSmartTrigger>() {

                @Override
                public void onSuccess(RogoSmartTrigger rogoTrigger) {
                    requestCallback.onSuccess(rogoTrigger);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    requestCallback.onFailure(errorCode, errorMsg);
                }
            });
        } else {
            requestCallback.onFailure(-1, "not found smart trigger in database");
        }
    }


    @Override
    public void bindSmartFeatureStairSwitch(IoTSmartStairSwitch smartStairSwitch, final RequestCallback<IoTSmartStairSwitch> requestCallback) {
        // Both devices are required and must differ, since the stair switch pairs an owner device
        // with a separate ext device.
        if (smartStairSwitch.getDevIdOwner() == null || smartStairSwitch.getDevIdExt() == null) {
            // Require device id of owner or ext not null
            requestCallback.onFailure(0, "Require device id of owner or ext not null");
            return;
        }

        if (smartStairSwitch.getDevIdOwner().equals(smartStairSwitch.getDevIdExt())) {
            // Require device id of owner or ext should not be same
            requestCallback.onFailure(0, "Require device id of owner or ext should not be same");
            return;
        }

        // SmartUtils returns 0 when the input can be bound, 1 when the owner device and element
        // are already in a stair switch, and any other value for the ext pair; both conflicts use
        // error code 22.
        int codeValid = SmartUtils.codeValidSmartStairSwitch(smartStairSwitch);
        if (codeValid == 0) {
            RogoDevice rogoDeviceOwner = RogoApp.dao().getItem(RogoDevice.class, "uuid", smartStairSwitch.getDevIdOwner());
            RogoDevice rogoDeviceExt = RogoApp.dao().getItem(RogoDevice.class, "uuid", smartStairSwitch.getDevIdExt());
            if (rogoDeviceOwner == null) {
                // device owner not found
                requestCallback.onFailure(0, "device owner not found");
                return;
            }

            if (rogoDeviceExt == null) {
                // device ext not found
                requestCallback.onFailure(0, "device ext not found");
                return;
            }

            // Check smart id exist?
            final RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", smartStairSwitch.getSmartId());
            if (rogoSmart == null) {
                // do not found smart
                requestCallback.onFailure(0, "do not found smart");
                return;
            }

            // Check smart support stair switch
            if (rogoSmart.getType() != 2 || rogoSmart.getSubType() != 64) {
                // does not allow create trigger stair switch
                requestCallback.onFailure(0, "does not allow create trigger stair switch");
                return;
            }

            // Only a type 2 smart with sub type 64 gets this far. Owner and ext are stored as the
            // smart's triggers of type 0 and type 1, so each is found, or created with that type,
            // through the smart-id-and-type key.
            RogoSmartTrigger triggerOwner = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, smartStairSwitch.getSmartId()
                    , 0);
            RogoSmartTrigger triggerExt = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, smartStairSwitch.getSmartId()
                    , 1);

            if (triggerOwner == null) {
                //create a new if does not exist trigger
                triggerOwner = new RogoSmartTrigger();
                triggerOwner.setSmartId(rogoSmart.getUuid());
                triggerOwner.setType(0);
            }

            triggerOwner.setDevId(smartStairSwitch.getDevIdOwner());
            triggerOwner.setElm(smartStairSwitch.getElmOwner());
            triggerOwner.invalidateMix(rogoDeviceOwner.getEid());
            triggerOwner.setLocId(service.getAppLocationIdInternal());

            if (triggerExt == null) {
                triggerExt = new RogoSmartTrigger();
                triggerExt.setSmartId(rogoSmart.getUuid());
                triggerExt.setType(1);
            }

            triggerExt.setDevId(smartStairSwitch.getDevIdExt());
            triggerExt.setElm(smartStairSwitch.getElmExt());
            triggerExt.invalidateMix(rogoDeviceExt.getEid());
            triggerExt.setLocId(service.getAppLocationIdInternal());

            // Both triggers are completed in memory first, then bound one after the other by
            // bindStairSwitchInternal.
            bindStairSwitchInternal(rogoSmart, triggerOwner, triggerExt, requestCallback);
        } else if (codeValid == 1) {
            requestCallback.onFailure(22, "device and element owner already in smart stairswitch");
        } else {
            requestCallback.onFailure(22, "device and element ext already in smart stairswitch");
        }
    }

    /**
     * Both triggers get condition 1 and value {1, 0}. The first call binds trigger1 with trigger2
     * as its partner; when the service answers with a type 0 trigger, the same callback rebinds
     * with the roles swapped, and when a type 1 trigger comes back the stair switch is read and
     * reported. Trace: owner (type 0) succeeds, then ext (type 1) succeeds, and the caller gets
     * getSmartFeatureStairSwitch for the smart. A failure at either step ends the chain with that
     * error.
     */
    private void bindStairSwitchInternal(final RogoSmart rogoSmart, final RogoSmartTrigger trigger1, final RogoSmartTrigger trigger2, final RequestCallback<IoTSmartStairSwitch> requestHttpCallback) {

        trigger1.setCondition(1);
        trigger1.setValue(new int[]{1, 0});
        trigger2.setCondition(1);
        trigger2.setValue(new int[]{1, 0});

        service.bindSmartTrigger(rogoSmart, trigger1, trigger2, new RequestHttpCallback<RogoSmartTrigger>() {

            @Override
            public void onSuccess(RogoSmartTrigger trigger) {
                if (trigger.getType() == 1) {
                    requestHttpCallback.onSuccess(getSmartFeatureStairSwitch(rogoSmart.getUuid()));
                } else {
                    // Passing this reuses the callback, so the second success lands in the type 1
                    // branch above.
                    service.bindSmartTrigger(rogoSmart, trigger2, trigger1, this);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestHttpCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void bindSmartFeatureAirConditioner(IoTSmartAirConditioner ioTSmartAirConditioner, RequestCallback<IoTSmartAirConditioner> requestCallback) {

    }

    @Override
    public void bindSmartFeatureNotification(IoTSmartNotification ioTSmartNotification, final RequestCallback<IoTSmartNotification> requestCallback) {
        // Smart and device must both exist before the input is validated.
        final RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", ioTSmartNotification.getSmartId());
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", ioTSmartNotification.getDevId());
        if (rogoSmart == null || rogoDevice == null) {
            requestCallback.onFailure(-1, "smart or device not found");
            return;
        }

        if (!SmartUtils.isValidSmartNotification(ioTSmartNotification)) {
            ILogR.D(TAG,"isValidSmartNotification false");

            requestCallback.onFailure(-1, "input for smart notification not valid");
            return;
        }

        // The notification lives in the smart's type 0 trigger, which is reused if one is stored.
        RogoSmartTrigger trigger = RogoApp.dao().getItem(
                RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE
                , ioTSmartNotification.getSmartId(), 0);

        if (trigger == null) {
            trigger = new RogoSmartTrigger();
            trigger.setType(0);
            trigger.setSmartId(rogoSmart.getUuid());
        }

        trigger.setDevId(ioTSmartNotification.getDevId());
        trigger.setElm(ioTSmartNotification.getElm());
        trigger.setCondition(ioTSmartNotification.getCondition());
        trigger.setValue(ioTSmartNotification.getValue());
        trigger.setTimeJob(ioTSmartNotification.getTimeJob());
        // timeCfg starts with 1 and carries the minimum time, e.g. a minTime of 30 gives {1, 30}.
        trigger.setTimeCfg(new int[]{1, ioTSmartNotification.getMinTime()});
        trigger.invalidateMix(rogoDevice.getEid());
        trigger.setLocId(service.getAppLocationIdInternal());

        // The extended fields are cleared so a reused trigger keeps no earlier second condition.
        trigger.setElmExt(0);
        trigger.setConditionExt(0);
        trigger.setValueExt(null);

        ILogR.D(TAG,"bindSmartFeatureNotification",new JsonUtils().toJson(trigger));

        // No partner trigger is passed; on success the whole notification feature is rebuilt from
        // storage for the smart.
        service.bindSmartTrigger(rogoSmart, trigger, null, new RequestHttpCallback<RogoSmartTrigger>() {

            @Override
            public void onSuccess(RogoSmartTrigger trigger) {
                requestCallback.onSuccess(getSmartFeatureNotification(rogoSmart.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void bindSmartFeatureMotionNotDetected(IoTSmartMotionNotDetected ioTSmartMND, final RequestCallback<IoTSmartMotionNotDetected> requestCallback) {
        final RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", ioTSmartMND.getSmartId());
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", ioTSmartMND.getDevId());
        if (rogoSmart == null || rogoDevice == null) {
            requestCallback.onFailure(-1, "smart or device not found");
            return;
        }

        // Same shape as the notification bind; the validator and the first timeCfg entry differ.
        if (!SmartUtils.isValidSmartMotionNotDetected(ioTSmartMND)) {
            ILogR.D(TAG,"bindSmartFeatureMotionDetected false");

            requestCallback.onFailure(-1, "input for smart notification not valid");
            return;
        }

        RogoSmartTrigger trigger = RogoApp.dao().getItem(
                RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE
                , ioTSmartMND.getSmartId(), 0);

        if (trigger == null) {
            trigger = new RogoSmartTrigger();
            trigger.setType(0);
            trigger.setSmartId(rogoSmart.getUuid());
        }

        trigger.setDevId(ioTSmartMND.getDevId());
        trigger.setElm(ioTSmartMND.getElm());
        trigger.setCondition(ioTSmartMND.getCondition());
        trigger.setValue(ioTSmartMND.getValue());
        trigger.setTimeJob(ioTSmartMND.getTimeJob());
        // timeCfg starts with 3 here, e.g. a minTime of 60 gives {3, 60}.
        trigger.setTimeCfg(new int[]{3, ioTSmartMND.getMinTime()});
        trigger.invalidateMix(rogoDevice.getEid());
        trigger.setLocId(service.getAppLocationIdInternal());

        trigger.setElmExt(0);
        trigger.setConditionExt(0);
        trigger.setValueExt(null);

        ILogR.D(TAG,"bindSmartFeatureMotionDetected ",new JsonUtils().toJson(trigger));

        service.bindSmartTrigger(rogoSmart, trigger, null, new RequestHttpCallback<RogoSmartTrigger>() {

            @Override
            public void onSuccess(RogoSmartTrigger trigger) {
                // The caller receives the feature rebuilt from storage by
                // getSmartFeatureMotionNotDetected.
                requestCallback.onSuccess(getSmartFeatureMotionNotDetected(rogoSmart.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                requestCallback.onFailure(errorCode, errorMsg);
            }
        });
    }

    @Override
    public <E> Collection<E> getAllAutomationFeature(Class<E> clazz) {
        ArrayList<IoTSmart> smarts = new ArrayList<>();

        // Maps the requested class to a sub type: 65 for notification, 64 for stair switch, 67 for
        // motion not detected; any other class keeps 0.
        int automationType = 0;

        if (clazz == IoTSmartNotification.class) {
            automationType = 65;
        }

        if (clazz == IoTSmartStairSwitch.class) {
            automationType = 64;
        }

        if (clazz == IoTSmartMotionNotDetected.class) {
            automationType = 67;
        }

        // Only type 2 smarts of the current location with that sub type are collected.
        for (IoTSmart smart : getAll()) {

            if (smart.getType() == 2
                    && automationType == smart.getSubType()) {
                smarts.add(smart);
            }
        }

        // Each collected smart is turned into its feature, and smarts whose feature comes back
        // null are left out; for any other class no branch runs and the list stays empty.
        ArrayList<E> features = new ArrayList<>();

        if (clazz == IoTSmartNotification.class) {
            for (IoTSmart smart : smarts) {
                IoTSmartNotification notification = getSmartFeatureNotification(smart.getUuid());

                if (notification != null) {
                    // The unchecked cast matches because this branch has already compared clazz
                    // with the feature class.
                    features.add((E) notification);
                }
            }
        }

        if (clazz == IoTSmartStairSwitch.class) {
            for (IoTSmart smart : smarts) {
                IoTSmartStairSwitch stairSwitch = getSmartFeatureStairSwitch(smart.getUuid());

                if (stairSwitch != null) {
                    features.add((E) stairSwitch);
                }
            }
        }

        if (clazz == IoTSmartMotionNotDetected.class) {
            for (IoTSmart smart : smarts) {
                IoTSmartMotionNotDetected motionNotDetected = getSmartFeatureMotionNotDetected(smart.getUuid());

                if (motionNotDetected != null) {
                    features.add((E) motionNotDetected);
                }
            }
        }

        return features;
    }

    @Override
    public IoTSmartTrigger getSmartTrigger(String smartId, String deviceId) {
        // Found by smart id and device id rather than by trigger type; the log records only
        // whether one was found.
        IoTSmartTrigger ioTSmartTrigger = RogoApp.dao().getItem(RogoSmartTrigger.class, IoTSmartTrigger.class, DaoConst.DAO_SMARTID_DEVID, smartId, deviceId);

        ILogR.D(TAG,"getSmartTrigger",smartId,deviceId,ioTSmartTrigger != null);

        return ioTSmartTrigger;
    }

    @Override
    public Collection<IoTSmartTrigger> getSmartTriggers(String smartId) {
        return RogoApp.dao().getItems(RogoSmartTrigger.class, IoTSmartTrigger.class, "smartId", smartId);
    }

    @Override
    public Collection<IoTSmartTrigger> getSmartTriggerByDeviceId(String deviceId) {
        return RogoApp.dao().getItems(RogoSmartTrigger.class, IoTSmartTrigger.class, "devId", deviceId);
    }

    @Override
    public Collection<IoTSmartSchedule> getSmartSchedules() {
        // Unlike findSmartByTime, this returns the schedules of every location.
        return RogoApp.dao().getAll(RogoSmartSchedule.class, IoTSmartSchedule.class);
    }

    @Override
    public IoTSmartSchedule getNewestSmartSchedule(String smartId) {
        IoTSmartSchedule temp = null;

        // Keeps the schedule with the latest updatedAt; equal times keep the one met first, and a
        // smart without schedules gives null.
        for (IoTSmartSchedule s : getSmartSchedule(smartId)) {
            if (temp == null) {
                temp = s;
            } else {
                // Check which is newer
                int seconds = TimeUtil.getSecondsBetweenTime(s.getUpdatedAt(), temp.getUpdatedAt());
                if (seconds > 0) {
                    // s is newer
                    temp = s;
                }
            }
        }

        return temp;
    }

    @Override
    public IoTSmartSchedule getSmartScheduleItem(String scheduleId) {
        return RogoApp.dao().getItem(RogoSmartSchedule.class, IoTSmartSchedule.class, "uuid", scheduleId);
    }

    @Override
    public Collection<IoTSmartSchedule> getSmartSchedule(String smartId) {
        // Schedules point at their smart through ownerId.
        return RogoApp.dao().getItems(RogoSmartSchedule.class, IoTSmartSchedule.class, "ownerId", smartId);
    }

    @Override
    public IoTSmartStairSwitch getSmartFeatureStairSwitch(String smartId) {
        return SmartUtils.getSmartFeatureStairSwitch(smartId);
    }

    @Override
    public IoTSmartMotionNotDetected getSmartFeatureMotionNotDetected(String smartId) {
        return SmartUtils.getSmartFeatureMotionDetected(smartId);
    }

    @Override
    public IoTSmartAirConditioner getSmartFeatureAc(String smartId) {
        return null;
    }

    @Override
    public IoTSmartNotification getSmartFeatureNotification(String smartId) {
        return SmartUtils.getSmartFeatureNotification(smartId);
    }

    @Override
    public Collection<IoTSmartNotification> getSmartFeaturesNotifications(String deviceId) {
        ArrayList<IoTSmartNotification> ioTSmartNotifications = new ArrayList<>();

        // Not location-scoped; each trigger on the device is checked against its owning smart.
        Collection<RogoSmartTrigger> currTriggers = RogoApp.dao().getItems(RogoSmartTrigger.class, "devId", deviceId);
        for (RogoSmartTrigger rogoSmartTrigger : currTriggers) {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartTrigger.getSmartId());
            // Triggers of missing smarts, or of smarts other than type 2 with sub type 65, are
            // skipped; 65 is the sub type getAllAutomationFeature uses for notifications.
            if (rogoSmart == null || rogoSmart.getType() != 2
                    || rogoSmart.getSubType() != 65) {
                continue;
            }

            // Builds the notification from this trigger directly rather than reloading it by smart
            // id.
            IoTSmartNotification ioTSmartNotification = SmartUtils.getSmartFeatureNotification(rogoSmart.getUuid(), rogoSmartTrigger);
            if (ioTSmartNotification != null) {
                ioTSmartNotifications.add(ioTSmartNotification);
            }
        }

        return ioTSmartNotifications;
    }

    @Override
    public void delete(String id, RequestCallback<Boolean> successCallback) {
        // Removal is done by the service; unboundSmartDeviceSchedule calls this to drop a smart
        // after its schedule.
        service.removeSmart(id, successCallback);
    }

    @Override
    public IoTReverseOnOff getSmartReverseOnOff(String smartId) {
        return SmartUtils.getSmartFeatureReverseOnOff(smartId);
    }

    @Override
    public void bindSmartFeatureReverseOnOff(IoTReverseOnOff ioTSmartReverse, final RequestCallback<IoTReverseOnOff> callback) {
        // Follows the notification bind, but with timeCfg {3, waitingTime}, e.g. a waiting time of
        // 10 gives {3, 10}, and success returns getSmartReverseOnOff.
        final RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", ioTSmartReverse.getSmartId());
        RogoDevice rogoDevice = RogoApp.dao().getItem(RogoDevice.class, "uuid", ioTSmartReverse.getDevId());
        if (rogoSmart == null || rogoDevice == null) {
            callback.onFailure(-1, "smart or device not found");
            return;
        }

        if (!SmartUtils.isValidSmartReverse(ioTSmartReverse)) {
            ILogR.D(TAG,"isValidSmartNotification false");

            callback.onFailure(-1, "input for smart self reverse not valid: maybe cause other IoTSmartSelfReverse has the same time job or it has no time job");
            return;
        }

        // Stored as the smart's type 0 trigger, updating any trigger of that type already there.
        RogoSmartTrigger trigger = RogoApp.dao().getItem(
                RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE
                , ioTSmartReverse.getSmartId(), 0);

        if (trigger == null) {
            trigger = new RogoSmartTrigger();
            trigger.setType(0);
            trigger.setSmartId(rogoSmart.getUuid());
        }

        trigger.setDevId(ioTSmartReverse.getDevId());
        trigger.setElm(ioTSmartReverse.getElm());
        trigger.setCondition(ioTSmartReverse.getCondition());
        trigger.setValue(ioTSmartReverse.getValue());
        trigger.setTimeJob(ioTSmartReverse.getTimeJob());
        trigger.setTimeCfg(new int[]{3, ioTSmartReverse.getWaitingTime()});
        trigger.invalidateMix(rogoDevice.getEid());
        trigger.setLocId(service.getAppLocationIdInternal());

        trigger.setElmExt(0);
        trigger.setConditionExt(0);
        trigger.setValueExt(null);

        ILogR.D(TAG,"bindSmartFeatureSelfReverse",new JsonUtils().toJson(trigger));

        service.bindSmartTrigger(rogoSmart, trigger, null, new RequestHttpCallback<RogoSmartTrigger>() {

            @Override
            public void onSuccess(RogoSmartTrigger trigger) {
                callback.onSuccess(getSmartReverseOnOff(rogoSmart.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                callback.onFailure(errorCode, errorMsg);
            }
        });
    }

    private IoTSmartCmd convertIoTCmdToSmartCmd(String targetId, int target, int filter, int[] elms, int[] cmd, int delaySeconds) {
        HashMap<Integer, IoTTargetCmd> targetCmds = new HashMap<>();
        IoTSmartCmd ioTSmartCmd = new IoTSmartCmd();
        ioTSmartCmd.setTargetId(targetId);
        ioTSmartCmd.setTarget(target);
        for (int elm : elms) {
            targetCmds.put(elm, new IoTTargetCmd(delaySeconds, cmd));
        }

        ioTSmartCmd.setCmds(targetCmds);
        ioTSmartCmd.setFilter(filter);
        ioTSmartCmd.setType(0);
        ioTSmartCmd.setCfm(1);

        return ioTSmartCmd;
    }

    @Override
    public Collection<IoTSmartTrigger> getAllTriggers() {
        // Scoped by locId like getAll, unlike getSmartTriggers and getSmartTriggerByDeviceId.
        return RogoApp.dao().getItems(RogoSmartTrigger.class, IoTSmartTrigger.class, "locId", service.getAppLocationIdInternal());
    }
}
