/*
 * Stores LocationExtraInfo in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.LocationExtraInfo;

public class LocationExtraConverter implements DaoColumnConverter<LocationExtraInfo> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Null maps to null in both directions, so an empty column stays empty without touching
     * JsonUtils.
     */
    @Override
    public String fromObjToString(LocationExtraInfo locationExtraInfo) {
        return locationExtraInfo != null ? jsonUtils.toJson(locationExtraInfo) : null;
    }

    @Override
    public LocationExtraInfo fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, LocationExtraInfo.class) : null;
    }

}
