/*
 * Declares smart management. Creation calls make an IoTSmart. Binding calls then attach schedules,
 * per-device commands, triggers and feature views, such as stair switch, air conditioner,
 * notification, motion not detected and reverse on-off. Each getter reads one of these back by
 * smart, device or item id. Binding calls take the entity or ids and answer with the bound record
 * through a callback, while getters return directly. Unbinding is keyed by the id of the bound
 * item, not the smart.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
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

/**
 * Smarts (scenes, schedules, automations) with their commands, triggers, schedules and feature views.
 */
public interface SmartFeatureHandler {
    IoTSmart get(String id);
    Collection<IoTSmart> getAll();
    Collection<IoTSmart> getSmartByType(int type);
    Collection<IoTSmart> getSmartByOwner(String ownerId);
    /**
     * Matches by hour, minute and weekdays. The next method uses the same keys but returns the
     * schedule instead of the smart.
     */
    IoTSmart findSmartByTime(int hour, int minute, int[] weekdays);
    IoTSmartSchedule findSmartScheduleByTime(int hour, int minute, int[] weekdays);
    /**
     * activeSmart and requestCheckSync take only a smart id and have no callback, so a caller gets
     * no result.
     */
    void activeSmart(String smartId);
    void requestCheckSync(String smartId);
    void setSmartLabel(String smartId, String newLabel, RequestCallback<IoTSmart> requestCallback);
    /**
     * General form taking both type and subType. The three calls below fix the kind, so they drop
     * type.
     */
    void createSmart(String label, int type, int subType, String ownerId, RequestCallback<IoTSmart> requestCallback);
    void createSmartScene(String label, int subType, String ownerId, RequestCallback<IoTSmart> requestCallback);
    /**
     * timeJob is passed as an int array alongside subType.
     */
    void createSmartAutomation(String label, int subType, int[] timeJob, String ownerId, RequestCallback<IoTSmart> requestCallback);
    void createSmartSchedule(String label, String ownerId, RequestCallback<IoTSmart> requestCallback);
    /**
     * Creates a schedule for device commands in one call. cmds maps Integer keys to int arrays,
     * and the result is an IoTSmartSchedule.
     */
    void createSmartDeviceSchedule(String label, String ownerId, int hour, int minute, int[] dayWeeks, HashMap<Integer, int[]> cmds, RequestCallback<IoTSmartSchedule> requestCallback);
    /**
     * Takes the time as one int, where createSmartDeviceSchedule takes hour and minute separately.
     */
    void bindSmartSchedule(String smartId, int time, int[] weekdays, RequestCallback<IoTSmartSchedule> requestCallback);
    /**
     * Needs both the smart id and the schedule id, then sets the new time and weekdays.
     */
    void reboundSmartSchedule(String smartId, String smartScheduleId, int newTime, int[] newWeekdays, RequestCallback<IoTSmartSchedule> requestCallback);
    void unboundSmartSchedule(String smartScheduleId, RequestCallback<IoTSmartSchedule> requestCallback);
    /**
     * Counterpart for schedules made by createSmartDeviceSchedule, distinct from
     * unboundSmartSchedule.
     */
    void unboundSmartDeviceSchedule(String smartScheduleId, RequestCallback<IoTSmartSchedule> requestCallback);
    /**
     * cmds maps Integer keys to IoTTargetCmd for the single device devId.
     */
    void bindDeviceSmartCmd(String smartId, String devId, HashMap<Integer, IoTTargetCmd> cmds, RequestCallback<IoTSmartCmd> requestCallback);
    void unboundSmartCmd(String smartCmdId, RequestCallback<IoTSmartCmd> requestCallback);
    /**
     * Overload that adds a flag, isRequireConfirmFromDevice. The one above takes no flag.
     */
    void unboundSmartCmd(String smartCmdId, boolean isRequireConfirmFromDevice, RequestCallback<IoTSmartCmd> requestCallback);
    Collection<IoTSmartCmd> getSmartCmds(String smartId);
    /**
     * Reads the command record of one device in one smart. getSmartCmds returns all of them.
     */
    IoTSmartCmd getDeviceSmartCmd(String smartId, String deviceId);
    /**
     * Each feature bind call takes the whole entity and answers with the same type.
     */
    void bindSmartTrigger(IoTSmartTrigger smartTrigger, RequestCallback<IoTSmartTrigger> requestCallback);
    void unboundSmartTrigger(String smartTriggerId, RequestCallback<IoTSmartTrigger> requestCallback);
    void bindSmartFeatureStairSwitch(IoTSmartStairSwitch smartStairSwitch, RequestCallback<IoTSmartStairSwitch> requestCallback);
    void bindSmartFeatureAirConditioner(IoTSmartAirConditioner ioTSmartAirConditioner, RequestCallback<IoTSmartAirConditioner> requestCallback);
    void bindSmartFeatureNotification(IoTSmartNotification ioTSmartNotification, RequestCallback<IoTSmartNotification> requestCallback);
    void bindSmartFeatureMotionNotDetected(IoTSmartMotionNotDetected ioTSmartMND, RequestCallback<IoTSmartMotionNotDetected> requestCallback);
    <E> Collection<E> getAllAutomationFeature(Class<E> clazz);
    /**
     * One trigger per smart and device pair. The next two return all triggers of a smart or of a
     * device.
     */
    IoTSmartTrigger getSmartTrigger(String smartId, String deviceId);
    Collection<IoTSmartTrigger> getSmartTriggers(String smartId);
    Collection<IoTSmartTrigger> getSmartTriggerByDeviceId(String deviceId);
    Collection<IoTSmartSchedule> getSmartSchedules();
    /**
     * Returns one schedule of a smart, while getSmartSchedule returns a collection despite its
     * singular name.
     */
    IoTSmartSchedule getNewestSmartSchedule(String smartId);
    /**
     * Keyed by schedule id, not smart id.
     */
    IoTSmartSchedule getSmartScheduleItem(String scheduleId);
    Collection<IoTSmartSchedule> getSmartSchedule(String smartId);
    IoTSmartStairSwitch getSmartFeatureStairSwitch(String smartId);
    IoTSmartMotionNotDetected getSmartFeatureMotionNotDetected(String smartId);
    IoTSmartAirConditioner getSmartFeatureAc(String smartId);
    IoTSmartNotification getSmartFeatureNotification(String smartId);
    /**
     * Unlike the getters above, which take a smart id, this one takes a device and returns a
     * collection.
     */
    Collection<IoTSmartNotification> getSmartFeaturesNotifications(String deviceId);
    void delete(String id, RequestCallback<Boolean> successCallback);
    IoTReverseOnOff getSmartReverseOnOff(String smartId);
    /**
     * Pairs with getSmartReverseOnOff.
     */
    void bindSmartFeatureReverseOnOff(IoTReverseOnOff ioTSmartReverse, RequestCallback<IoTReverseOnOff> callback);
    Collection<IoTSmartTrigger> getAllTriggers();
}
