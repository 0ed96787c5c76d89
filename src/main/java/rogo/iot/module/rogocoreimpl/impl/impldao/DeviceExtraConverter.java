/*
 * Stores DeviceExtraInfo in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.DeviceExtraInfo;

public class DeviceExtraConverter implements DaoColumnConverter<DeviceExtraInfo> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Null maps to a null column in both directions, so JsonUtils is never called with null.
     */
    @Override
    public String fromObjToString(DeviceExtraInfo deviceExtraInfo) {
        return deviceExtraInfo != null ? jsonUtils.toJson(deviceExtraInfo) : null;
    }

    @Override
    public DeviceExtraInfo fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, DeviceExtraInfo.class) : null;
    }

}
