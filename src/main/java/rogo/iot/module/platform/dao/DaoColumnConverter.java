package rogo.iot.module.platform.dao;

/**
 * Turns a field value into the text stored in its column and back.
 */
public interface DaoColumnConverter<T> {
    T fromStringToOBj(String s);

    String fromObjToString(T obj);
}
