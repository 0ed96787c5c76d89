/*
 * Stores a RogoScheduleCmd in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.RogoScheduleCmd;

public class ScheduleCmdConverter implements DaoColumnConverter<RogoScheduleCmd> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Null in either direction returns null, so a missing command keeps its column empty.
     */
    @Override
    public String fromObjToString(RogoScheduleCmd scheduleCmd) {
        return scheduleCmd != null ? jsonUtils.toJson(scheduleCmd) : null;
    }

    @Override
    public RogoScheduleCmd fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, RogoScheduleCmd.class) : null;
    }

}
