package rogo.iot.module.rogocoreimpl.app.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;

/**
 * JSON conversion with Gson. A text that does not parse throws a JsonParseException (unchecked);
 * a null text gives null.
 */
public class JsonUtils implements IJSONUtil {
    private static final Gson gson = new Gson();

    public JsonUtils() {
    }

    @Override
    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    @Override
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    @Override
    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
