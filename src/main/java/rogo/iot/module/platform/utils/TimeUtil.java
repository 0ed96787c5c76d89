package rogo.iot.module.platform.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time helpers. Cloud times are ISO-8601 strings such as "2024-05-01T10:20:30.123Z".
 */
public final class TimeUtil {

    /**
     * The user's time zone offset in hours, set from the cloud user data; until then the offset
     * of this machine's zone.
     */
    public static int UTC = getAppUtc();

    private TimeUtil() {
    }

    /**
     * @return this machine's time zone offset in hours, now
     */
    public static int getAppUtc() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    /**
     * @param timeZoneId e.g. "UTC"
     * @return ISO-8601 with milliseconds and offset ("Z" for UTC)
     */
    public static String getTimeString(Date date, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(date);
    }

    /**
     * @param iso ISO-8601 time; without an offset it is read as UTC
     * @return milliseconds since the epoch, 0 for null or an unreadable time
     */
    public static long getUnixTime(String iso) {
        if (iso == null) {
            return 0;
        }
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e2) {
                return 0;
            }
        }
    }

    /**
     * @return seconds from time b to time a (positive when a is later)
     */
    public static int getSecondsBetweenTime(String a, String b) {
        return (int) ((getUnixTime(a) - getUnixTime(b)) / 1000);
    }

    /**
     * @param epochMs a past time in milliseconds since the epoch
     * @return seconds elapsed since then
     */
    public static long getSecondsFromTime(long epochMs) {
        return (System.currentTimeMillis() - epochMs) / 1000;
    }

    public static int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    public static int getDayOfYear(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
