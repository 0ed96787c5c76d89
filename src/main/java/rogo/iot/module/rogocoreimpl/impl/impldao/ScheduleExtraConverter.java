/*
 * Stores ScheduleExtraInfo in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.ScheduleExtraInfo;

public class ScheduleExtraConverter implements DaoColumnConverter<ScheduleExtraInfo> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Null maps to null in both directions, so an empty column stays empty without touching
     * JsonUtils.
     */
    @Override
    public String fromObjToString(ScheduleExtraInfo scheduleExtraInfo) {
        return scheduleExtraInfo != null ? jsonUtils.toJson(scheduleExtraInfo) : null;
    }

    @Override
    public ScheduleExtraInfo fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, ScheduleExtraInfo.class) : null;
    }

}
