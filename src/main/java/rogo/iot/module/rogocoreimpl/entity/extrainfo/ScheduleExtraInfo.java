/*
 * Declares an IExtraInfo subtype that adds no fields or behavior of its own.
 */
package rogo.iot.module.rogocoreimpl.entity.extrainfo;

public class ScheduleExtraInfo extends IExtraInfo {

    public ScheduleExtraInfo() {
    }
}
