package rogo.iot.module.platform.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class stored as one table. The table is dropped and created anew when its version
 * changes (see {@link SQLiteDao}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DaoEntity {
    String tableName();

    int version() default 1;

    boolean allowUpdate() default true;
}
