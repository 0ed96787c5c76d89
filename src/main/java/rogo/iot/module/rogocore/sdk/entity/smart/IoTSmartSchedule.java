package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.platform.utils.TimeUtil;

/**
 * Schedule of a smart. time (minute of the day) and weekdays (0..6) are kept in UTC+0; the app
 * view (getAppTime, getAppWeekdays) is shifted by TimeUtil.UTC hours. uuid is the DAO primary key.
 */
public class IoTSmartSchedule extends IoTBaseEntity {
    private static final int DAY_MINUTES = 24 * 60;

    @DaoPrimary
    private String uuid;
    private String ownerId;
    private int ownerType;
    private String locationId;
    private int mode;
    private int time;
    private int[] weekdays;

    public IoTSmartSchedule() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int[] getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(int[] weekdays) {
        this.weekdays = weekdays;
    }

    /**
     * Stores the app-local minute of the day as a UTC+0 minute of the day.
     */
    public void setTimeToUtc0(int appTime) {
        this.time = Math.floorMod(appTime - TimeUtil.UTC * 60, DAY_MINUTES);
    }

    /**
     * Stores the app-local weekdays of a schedule at appTime as UTC+0 weekdays: a day earlier when
     * the UTC+0 time falls on the previous day, a day later when it falls on the next one. The
     * order of the days is kept.
     */
    public void setWeekdaysToUtc0(int appTime, int[] appWeekdays) {
        this.weekdays = shiftDays(appWeekdays, Math.floorDiv(appTime - TimeUtil.UTC * 60, DAY_MINUTES));
    }

    /**
     * The app-local minute of the day.
     */
    public int getAppTime() {
        return Math.floorMod(time + TimeUtil.UTC * 60, DAY_MINUTES);
    }

    /**
     * The app-local weekdays, in the stored order.
     */
    public int[] getAppWeekdays() {
        return shiftDays(weekdays, Math.floorDiv(time + TimeUtil.UTC * 60, DAY_MINUTES));
    }

    private static int[] shiftDays(int[] days, int shift) {
        if (days == null) {
            return null;
        }
        int[] shifted = new int[days.length];
        for (int i = 0; i < days.length; i++) {
            shifted[i] = Math.floorMod(days[i] + shift, 7);
        }
        return shifted;
    }
}
