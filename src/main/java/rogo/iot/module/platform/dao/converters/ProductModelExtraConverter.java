package rogo.iot.module.platform.dao.converters;

import com.google.gson.Gson;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.entity.IoTModelExtraInfo;

/**
 * Stores a product model's IoTModelExtraInfo as JSON. Null maps to null both ways.
 */
public class ProductModelExtraConverter implements DaoColumnConverter<IoTModelExtraInfo> {
    private static final Gson gson = new Gson();

    @Override
    public IoTModelExtraInfo fromStringToOBj(String s) {
        return s != null ? gson.fromJson(s, IoTModelExtraInfo.class) : null;
    }

    @Override
    public String fromObjToString(IoTModelExtraInfo obj) {
        return obj != null ? gson.toJson(obj) : null;
    }
}
