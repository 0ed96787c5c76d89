package rogo.iot.module.platform.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores a field as the text its converter makes. The converter instance comes from the
 * {@link DaoConverterFactory} given to the dao.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DaoFieldConverter {
    Class<? extends DaoColumnConverter> value();
}
