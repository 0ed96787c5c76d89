package rogo.iot.module.platform.dao.converters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.entity.IoTElementInfo;

/**
 * Stores a map of element id to IoTElementInfo as JSON. The full map type is kept so the Integer
 * keys, written as JSON strings, read back as Integers. Null maps to null both ways.
 */
public class MapIoTElementInfoConverter implements DaoColumnConverter<HashMap<Integer, IoTElementInfo>> {
    private static final Gson gson = new Gson();
    private static final Type type = new TypeToken<HashMap<Integer, IoTElementInfo>>() {
    }.getType();

    @Override
    public HashMap<Integer, IoTElementInfo> fromStringToOBj(String s) {
        return s != null ? gson.fromJson(s, type) : null;
    }

    @Override
    public String fromObjToString(HashMap<Integer, IoTElementInfo> obj) {
        return obj != null ? gson.toJson(obj, type) : null;
    }
}
