/*
 * Stores GroupExtraInfo in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.GroupExtraInfo;

public class GroupExtraConverter implements DaoColumnConverter<GroupExtraInfo> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Null in either direction returns null without calling JsonUtils.
     */
    @Override
    public String fromObjToString(GroupExtraInfo groupExtraInfo) {
        return groupExtraInfo != null ? jsonUtils.toJson(groupExtraInfo) : null;
    }

    @Override
    public GroupExtraInfo fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, GroupExtraInfo.class) : null;
    }

}
