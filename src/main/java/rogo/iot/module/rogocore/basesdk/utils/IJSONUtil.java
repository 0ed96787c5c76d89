package rogo.iot.module.rogocore.basesdk.utils;

import java.lang.reflect.Type;

/**
 * JSON conversion offered to the app. Parse errors throw.
 */
public interface IJSONUtil {
    <T> T fromJson(String json, Class<T> clazz);

    <T> T fromJson(String json, Type type);

    String toJson(Object object);
}
