/*
 * Checks new smart automations for clashes with the ones already stored, and rebuilds feature
 * objects from stored trigger rows. Each validator loads a device's stored RogoSmartTrigger rows
 * through RogoApp.dao(), and three of them also load the owning RogoSmart for each row. A match
 * from a different smart id counts as a clash, so a smart being edited does not clash with itself.
 * The builders fetch triggers by smart id and index and copy their fields, and isValidSmartReverse
 * uses one of them to rebuild a competing smart before comparing.
 */
package rogo.iot.module.rogocoreimpl.app.utils;

import java.util.List;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTReverseOnOff;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartMotionNotDetected;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartNotification;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.rogocoreimpl.app.RogoApp;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.entity.RogoSmart;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartSchedule;
import rogo.iot.module.rogocoreimpl.entity.RogoSmartTrigger;

public class SmartUtils {
    private static final String TAG = "SmartUtils";


    /**
     * Valid Smart Stair Switch
     *
     * @return 0: valid
     * 1: trigger 1 exist another switch
     * 2: trigger 2 exist another switch
     */
    public static int codeValidSmartStairSwitch(IoTSmartStairSwitch smartFeatureStairSwitch) {
        // Any stored trigger on the owner device and element whose value is a two-entry array
        // starting with 313 is a conflict, unless it comes from the same smart id.
        List<RogoSmartTrigger> rogoSmartTriggers = RogoApp.dao().getItems(RogoSmartTrigger.class, "devId", smartFeatureStairSwitch.getDevIdOwner());

        for (RogoSmartTrigger rogoSmartTrigger : rogoSmartTriggers) {
            if (rogoSmartTrigger.getElm() == smartFeatureStairSwitch.getElmOwner()) {
                int[] behavior = rogoSmartTrigger.getValue();
                if (behavior != null && behavior.length == 2 && behavior[0] == 313) {
                    // Comparing smart ids lets an edited switch pass against its own stored
                    // triggers. A null smart id on the argument throws here.
                    if (!smartFeatureStairSwitch.getSmartId().equals(rogoSmartTrigger.getSmartId())) {
                        return 1;
                    }
                }
            }
        }


        // This is only reached when the owner side has no conflict, so a clash on both sides
        // returns 1.
        rogoSmartTriggers = RogoApp.dao().getItems(RogoSmartTrigger.class, "devId", smartFeatureStairSwitch.getDevIdExt());

        for (RogoSmartTrigger rogoSmartTrigger : rogoSmartTriggers) {
            if (rogoSmartTrigger.getElm() == smartFeatureStairSwitch.getElmExt()) {
                int[] behavior = rogoSmartTrigger.getValue();
                if (behavior != null && behavior.length == 2 && behavior[0] == 313) {
                    if (!smartFeatureStairSwitch.getSmartId().equals(rogoSmartTrigger.getSmartId())) {
                        return 2;
                    }
                }
            }
        }


        return 0;
    }


    /**
     * Check if schedule time is valid.
     * False: collision
     * True: accept
     */
    public static boolean isValidSmartSchedule(String exSmId, int time) {
        // TimeUtil.UTC is treated as hours and the minute-of-day is shifted to UTC. For example,
        // UTC 7 with time 360 gives -60 and then 1380, and UTC -1 with time 1430 gives 1490 and
        // then 50.
        int utcMin = TimeUtil.UTC * 60;
        int utcTime = time - utcMin;
        // One day is added or removed only once, so the result lands in 0..1439 only when time
        // minus the offset is within one day on either side.
        if (utcTime < 0) {
            utcTime = 24 * 60 + utcTime;
        } else if (utcTime >= 24 * 60) {
            utcTime = utcTime - 24 * 60;
        }
        List<RogoSmartSchedule> rogoSmartSchedules = RogoApp.dao().getItems(RogoSmartSchedule.class, "ownerId", exSmId);
        for (RogoSmartSchedule exSchedule : rogoSmartSchedules) {
            // Only an exact minute match among schedules with the same owner id counts as a
            // collision, so schedules one minute apart both pass.
            if (exSchedule.getTime() == utcTime) {
                return false;
            }
        }
        return true;
    }


    public static boolean isValidSmartNotification(IoTSmartNotification ioTSmartNotification) {

        // One item lookup per trigger loads its smart. Only a type 2, subtype 65 smart on the same
        // element with another smart id blocks the new notification.
        List<RogoSmartTrigger> rogoSmartTriggers = RogoApp.dao().getItems(RogoSmartTrigger.class, "devId", ioTSmartNotification.getDevId());

        for (RogoSmartTrigger rogoSmartTrigger : rogoSmartTriggers) {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartTrigger.getSmartId());
            if (rogoSmart != null && rogoSmart.getType() == 2 && rogoSmart.getSubType() == 65) {
                if (rogoSmartTrigger.getElm() == ioTSmartNotification.getElm()) {
                    if (!ioTSmartNotification.getSmartId().equals(rogoSmartTrigger.getSmartId())) {
                        ILogR.D(TAG, "found smart notification on this device");
                        return false;
                    }

                }
            }
        }

        return true;
    }


    public static boolean isValidSmartMotionNotDetected(IoTSmartMotionNotDetected ioTSmartMND) {
        //find other motion not detected
        List<RogoSmartTrigger> rogoSmartTriggers = RogoApp.dao().getItems(RogoSmartTrigger.class, "devId", ioTSmartMND.getDevId());

        for (RogoSmartTrigger rogoSmartTrigger : rogoSmartTriggers) {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartTrigger.getSmartId());
            // This is the same check as isValidSmartNotification but for subtype 67, and it shares
            // that method's log text.
            if (rogoSmart != null && rogoSmart.getType() == 2 && rogoSmart.getSubType() == 67) {
                if (rogoSmartTrigger.getElm() == ioTSmartMND.getElm()) {
                    if (!ioTSmartMND.getSmartId().equals(rogoSmartTrigger.getSmartId())) {
                        ILogR.D(TAG, "found smart notification on this device");
                        return false;
                    }

                }
            }
        }

        return true;
    }

    public static boolean isValidSmartReverse(IoTReverseOnOff ioTSmartReverse) {
        List<RogoSmartTrigger> rogoSmartTriggers = RogoApp.dao().getItems(RogoSmartTrigger.class, "devId", ioTSmartReverse.getDevId());

        for (RogoSmartTrigger rogoSmartTrigger : rogoSmartTriggers) {
            RogoSmart rogoSmart = RogoApp.dao().getItem(RogoSmart.class, "uuid", rogoSmartTrigger.getSmartId());
            // A subtype 70 smart on the same element with another smart id is rebuilt as an
            // IoTReverseOnOff and checked against three rules in order. The first rule that
            // matches rejects the new one.
            if (rogoSmart != null && rogoSmart.getType() == 2 && rogoSmart.getSubType() == 70) {
                if (rogoSmartTrigger.getElm() == ioTSmartReverse.getElm()) {
                    if (!ioTSmartReverse.getSmartId().equals(rogoSmartTrigger.getSmartId())) {

                        IoTReverseOnOff otherSelfReverse = getSmartFeatureReverseOnOff(rogoSmartTrigger.getSmartId(), rogoSmartTrigger);
                        //other self reverse has same event
                        if (otherSelfReverse != null && otherSelfReverse.getValue()[1] == ioTSmartReverse.getValue()[1]) {
                            ILogR.D(TAG, "Detect other IoTSmartSelfReverse has same event");
                            return false;
                        }

                        //other self reverse has no time job
                        if (otherSelfReverse != null && (otherSelfReverse.getTimeJob() == null || otherSelfReverse.getTimeJob().length == 0)) {
                            ILogR.D(TAG, "Detect other IoTSmartSelfReverse has no time job");
                            return false;
                        }

                        //other self reverse has time job conflict with new one
                        if (otherSelfReverse != null && (isInTimeJob(ioTSmartReverse.getTimeJob()[0], otherSelfReverse.getTimeJob()[0], otherSelfReverse.getTimeJob()[1])
                                || isInTimeJob(ioTSmartReverse.getTimeJob()[1], otherSelfReverse.getTimeJob()[0], otherSelfReverse.getTimeJob()[1]))) {
                            ILogR.D(TAG, "Detect other IoTSmartSelfReverse has time job conflict with current");
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean isInTimeJob(int time, int startTime, int endTime) {
        // This is a closed range that ignores the order of the bounds. For example, time 5 with
        // start 10 and end 3 matches through the second clause.
        return (time >= startTime && time <= endTime) || (time >= endTime && time <= startTime);
    }


    public static boolean isValidTrigger(IoTSmartTrigger ioTSmartTrigger, boolean singleTrigger) {
        // A missing trigger is accepted only when the caller says a single trigger is enough.
        if (ioTSmartTrigger == null) {
            return singleTrigger;
        }

        if (ioTSmartTrigger.getValue() == null || ioTSmartTrigger.getValue().length == 0) {
            return false;
        }

        if (ioTSmartTrigger.getCondition() == 0) {
            return false;
        }

        int[] value2 = ioTSmartTrigger.getValueExt();
        if (value2 != null) {
            // An element of 0 on either side skips the duplicate test and accepts.
            if (ioTSmartTrigger.getElm() == 0 || ioTSmartTrigger.getElmExt() == 0) {
                return true;
            } else if ((value2[0] == ioTSmartTrigger.getValue()[0]) && (ioTSmartTrigger.getElmExt() == ioTSmartTrigger.getElm())) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }


    public static IoTSmartNotification getSmartFeatureNotification(String uuid) {
        ILogR.D("SmartUtils", "getSmartFeatureNotification", uuid);
        // Index 0 selects the smart's first trigger, and the two-argument overload then does the
        // copying.
        RogoSmartTrigger rogoSmartTrigger = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, uuid, 0);
        if (rogoSmartTrigger != null) {
            return getSmartFeatureNotification(uuid, rogoSmartTrigger);
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");
        return null;
    }

    public static IoTSmartNotification getSmartFeatureNotification(String uuid, RogoSmartTrigger rogoSmartTrigger) {
        ILogR.D("SmartUtils", "getSmartFeatureNotification", uuid);
        if (rogoSmartTrigger != null) {
            IoTSmartNotification ioTSmartNotification = new IoTSmartNotification();
            ioTSmartNotification.setCondition(rogoSmartTrigger.getCondition());
            ioTSmartNotification.setValue(rogoSmartTrigger.getValue());
            ioTSmartNotification.setSmartId(uuid);
            ioTSmartNotification.setElm(rogoSmartTrigger.getElm());
            ioTSmartNotification.setDevId(rogoSmartTrigger.getDevId());
            int[] timeCfg = rogoSmartTrigger.getTimeCfg();
            // Only a two-entry time config sets the minimum time, from its second entry. Otherwise
            // the field keeps the object's default.
            if (timeCfg != null && timeCfg.length == 2) {
                ioTSmartNotification.setMinTime(timeCfg[1]);
            }
            ioTSmartNotification.setTimeJob(rogoSmartTrigger.getTimeJob());
            return ioTSmartNotification;
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");

        return null;
    }

    public static IoTSmartStairSwitch getSmartFeatureStairSwitch(String uuid) {
        // Indexes 0 and 1 give the owner and extension triggers. A missing trigger leaves its
        // fields unset, and an object is returned even when neither trigger exists.
        RogoSmartTrigger rogoSmartTrigger1 = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, uuid, 0);
        RogoSmartTrigger rogoSmartTrigger2 = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, uuid, 1);
        IoTSmartStairSwitch ioTSmartStairSwitch = new IoTSmartStairSwitch();
        if (rogoSmartTrigger1 != null) {
            ioTSmartStairSwitch.setDevIdOwner(rogoSmartTrigger1.getDevId());
            ioTSmartStairSwitch.setElmOwner(rogoSmartTrigger1.getElm());
        }
        if (rogoSmartTrigger2 != null) {
            ioTSmartStairSwitch.setDevIdExt(rogoSmartTrigger2.getDevId());
            ioTSmartStairSwitch.setElmExt(rogoSmartTrigger2.getElm());
        }
        ioTSmartStairSwitch.setSmartId(uuid);

        return ioTSmartStairSwitch;
    }

    public static IoTSmartMotionNotDetected getSmartFeatureMotionDetected(String uuid) {
        ILogR.D("SmartUtils", "getSmartFeatureNotification", uuid);
        // This is the same index-0 lookup as getSmartFeatureNotification, but it builds an
        // IoTSmartMotionNotDetected.
        RogoSmartTrigger rogoSmartTrigger = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, uuid, 0);
        if (rogoSmartTrigger != null) {
            return getSmartFeatureMotionDetected(uuid, rogoSmartTrigger);
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");
        return null;
    }

    public static IoTSmartMotionNotDetected getSmartFeatureMotionDetected(String uuid, RogoSmartTrigger rogoSmartTrigger) {
        ILogR.D("SmartUtils", "getSmartFeatureNotification", uuid);
        if (rogoSmartTrigger != null) {
            IoTSmartMotionNotDetected ioTSmartMotionDetected = new IoTSmartMotionNotDetected();
            ioTSmartMotionDetected.setCondition(rogoSmartTrigger.getCondition());
            ioTSmartMotionDetected.setValue(rogoSmartTrigger.getValue());
            ioTSmartMotionDetected.setSmartId(uuid);
            ioTSmartMotionDetected.setElm(rogoSmartTrigger.getElm());
            ioTSmartMotionDetected.setDevId(rogoSmartTrigger.getDevId());

            int[] timeCfg = rogoSmartTrigger.getTimeCfg();
            // This follows the same two-entry rule as the notification builder for the minimum
            // time.
            if (timeCfg != null && timeCfg.length == 2) {
                ioTSmartMotionDetected.setMinTime(timeCfg[1]);
            }

            ioTSmartMotionDetected.setTimeJob(rogoSmartTrigger.getTimeJob());
            return ioTSmartMotionDetected;
        }
        ILogR.D(TAG, "getSmartFeatureNotification not found");

        return null;
    }

    public static IoTReverseOnOff getSmartFeatureReverseOnOff(String uuid) {
        ILogR.D("SmartUtils", "getSmartFeatureSelfReverse", uuid);

        RogoSmartTrigger rogoSmartTrigger = RogoApp.dao().getItem(RogoSmartTrigger.class, DaoConst.DAO_SMARTID_TYPE, uuid, 0);

        if (rogoSmartTrigger != null) {
            return getSmartFeatureReverseOnOff(uuid, rogoSmartTrigger);
        }

        ILogR.D(TAG, "getSmartFeatureSelfReverse not found");

        return null;
    }

    /**
     * isValidSmartReverse calls this directly with a trigger it has already loaded, which avoids a
     * second lookup.
     */
    public static IoTReverseOnOff getSmartFeatureReverseOnOff(String uuid, RogoSmartTrigger rogoSmartTrigger) {
        ILogR.D("SmartUtils", "getSmartFeatureSelfReverse", uuid);

        if (rogoSmartTrigger != null) {
            IoTReverseOnOff ioTSmartReverse = new IoTReverseOnOff();
            ioTSmartReverse.setCondition(rogoSmartTrigger.getCondition());
            ioTSmartReverse.setValue(rogoSmartTrigger.getValue());
            ioTSmartReverse.setSmartId(uuid);
            ioTSmartReverse.setElm(rogoSmartTrigger.getElm());
            ioTSmartReverse.setDevId(rogoSmartTrigger.getDevId());
            int[] timeCfg = rogoSmartTrigger.getTimeCfg();
            if (timeCfg != null && timeCfg.length == 2) {
                // Here the second entry of a two-entry time config becomes the waiting time, not a
                // minimum time as in the other builders.
                ioTSmartReverse.setWaitingTime(timeCfg[1]);
            }

            ioTSmartReverse.setTimeJob(rogoSmartTrigger.getTimeJob());
            return ioTSmartReverse;
        }


        ILogR.D(TAG, "getSmartFeatureSelfReverse not found");

        return null;
    }
}
