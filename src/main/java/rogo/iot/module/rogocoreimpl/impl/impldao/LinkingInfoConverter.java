/*
 * Stores IoTLinkingInfo in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTLinkingInfo;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;

public class LinkingInfoConverter implements DaoColumnConverter<IoTLinkingInfo> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Both directions pass input straight to JsonUtils with no null check, so a null value is
     * handled however JsonUtils handles it.
     */
    @Override
    public String fromObjToString(IoTLinkingInfo ioTLinkingInfo) {
        return jsonUtils.toJson(ioTLinkingInfo);
    }

    @Override
    public IoTLinkingInfo fromStringToOBj(String s) {
        return jsonUtils.fromJson(s, IoTLinkingInfo.class);
    }

}
