/*
 * Stores LinkingExtraInfo in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.LinkingExtraInfo;

public class LinkingExtraInfoConverter implements DaoColumnConverter<LinkingExtraInfo> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Null maps to null in both directions, so an empty column stays empty without touching
     * JsonUtils.
     */
    @Override
    public String fromObjToString(LinkingExtraInfo linkingExtraInfo) {
        return linkingExtraInfo != null ? jsonUtils.toJson(linkingExtraInfo) : null;
    }

    @Override
    public LinkingExtraInfo fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, LinkingExtraInfo.class) : null;
    }

}
