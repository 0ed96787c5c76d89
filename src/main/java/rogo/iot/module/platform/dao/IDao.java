package rogo.iot.module.platform.dao;

import java.util.List;

import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * Entity store. Lookups match columns by equality (null matches null); the values of a
 * single-field lookup may also be passed as one Object[]. getItem returns null when no row
 * matches, getItems and getAll return an empty list.
 */
public interface IDao {
    void connectDb(SuccessStatus successStatus);

    /** Deletes every row of every table. */
    void clearDb();

    /** Deletes every row of the entity's table. */
    void clearDb(Class<?> entity);

    void insertOrReplace(Object entity);

    /** Deletes the row with the entity's primary key. */
    void removeItem(Object entity);

    void removeItem(Class<?> entity, String field, Object... values);

    void removeItem(Class<?> entity, String[] fields, Object... values);

    /** Deletes the first matching row and returns it, or null. */
    <T> T getRemoveItem(Class<T> entity, String field, Object... values);

    <T> T getItem(Class<T> entity, String field, Object... values);

    <T> T getItem(Class<T> entity, String[] fields, Object... values);

    <T> T getItem(Class<? extends T> entity, Class<T> as, String field, Object... values);

    <T> T getItem(Class<? extends T> entity, Class<T> as, String[] fields, Object... values);

    <T> List<T> getItems(Class<T> entity, String field, Object... values);

    <T> List<T> getItems(Class<? extends T> entity, Class<T> as, String field, Object... values);

    <T> List<T> getItems(Class<? extends T> entity, Class<T> as, String[] fields, Object... values);

    <T> List<T> getAll(Class<T> entity);

    <T> List<T> getAll(Class<? extends T> entity, Class<T> as);
}
