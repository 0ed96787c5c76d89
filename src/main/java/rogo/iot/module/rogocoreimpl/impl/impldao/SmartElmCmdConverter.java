/*
 * Stores a map from integer keys to IoTTargetCmd in a database column as JSON, using Gson directly
 * rather than JsonUtils.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;

public class SmartElmCmdConverter implements DaoColumnConverter<HashMap<Integer, IoTTargetCmd>> {

    private static final Gson jsonUtils = new Gson();

    /**
     * Gson writes map keys as JSON strings, so key 5 is stored as "5"; this full generic type lets
     * it parse the keys back to Integer.
     */
    private static final Type type = new TypeToken<HashMap<Integer, IoTTargetCmd>>() {
    }.getType();

    @Override
    public String fromObjToString(HashMap<Integer, IoTTargetCmd> integerIoTSmartElmCmdHashMap) {
        return integerIoTSmartElmCmdHashMap != null ? jsonUtils.toJson(integerIoTSmartElmCmdHashMap) : null;
    }

    /**
     * Null text returns null instead of reaching Gson.
     */
    @Override
    public HashMap<Integer, IoTTargetCmd> fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, type) : null;
    }

}
