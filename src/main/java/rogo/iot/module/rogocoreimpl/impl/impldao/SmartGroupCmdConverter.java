/*
 * Stores a map from string keys to IoTTargetCmd in a database column as JSON text and rebuilds it
 * on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;

public class SmartGroupCmdConverter implements DaoColumnConverter<HashMap<String, IoTTargetCmd>> {

    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Erasure hides the map's key and value types, so this TypeToken keeps them for parsing the
     * values back as IoTTargetCmd.
     */
    private static final Type type = new TypeToken<HashMap<String, IoTTargetCmd>>() {
    }.getType();

    @Override
    public String fromObjToString(HashMap<String, IoTTargetCmd> groupCmds) {
        return groupCmds != null ? jsonUtils.toJson(groupCmds) : null;
    }

    /**
     * Null text returns null; any other text is parsed with the stored map type.
     */
    @Override
    public HashMap<String, IoTTargetCmd> fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, type) : null;
    }

}
