package rogo.iot.module.platform.dao;

/**
 * Gives the converter instance for the class named in a {@link DaoFieldConverter}, or null.
 */
@FunctionalInterface
public interface DaoConverterFactory {
    DaoColumnConverter getConverter(Class<?> converterClass);
}
