/*
 * Each public method first resolves the entity class to a cached Table, whose Columns come from
 * the class's fields by reflection; on first use, prepare() checks the stored schema and version
 * and drops or creates the SQL table. Statements are built with ? placeholders: field values reach
 * them through toColumn, lookup values through toQuery, and bind sets each one by its Java type.
 * Rows come back by building the entity with its no-argument constructor and setting each field
 * from fromColumn. open() must run first, since table() throws without a connection. The one
 * connection and the tables cache are used under the dao's lock.
 */
package rogo.iot.module.platform.dao;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * IDao on a SQLite file through JDBC. A table per {@link DaoEntity} class, a column per instance
 * field up the class hierarchy, the primary key from the {@link DaoPrimary} fields (all columns of a
 * table without one). Scalars are stored as INTEGER/REAL/TEXT, {@link DaoFieldConverter} fields as
 * the converter's text, other objects (arrays, maps, lists, ...) as Gson JSON.
 * <p>
 * A table's version is the one in the tableVersions map (keyed by table name) or, when the map has
 * none, its {@link DaoEntity#version()}. A table whose stored version or column set differs is
 * dropped and created anew; a change of the database version does that for every table.
 * <p>
 * Errors (including a lookup on a field the entity does not have) are logged and give null, an
 * empty list or no change. All methods are synchronized on the dao.
 */
public class SQLiteDao implements IDao {
    private static final String TAG = "SQLiteDao";
    /**
     * Bookkeeping table with one row per entity table name, holding the version last prepared for
     * it; prepare reads and rewrites it, and open empties it when the database version changes.
     */
    private static final String META_TABLE = "dao_table_version";

    private final File dbFile;
    private final int dbVersion;
    private final Class[] entities;
    private final DaoConverterFactory factory;
    private final HashMap<String, Integer> tableVersions;
    private final Gson gson = new Gson();
    /**
     * Prepared tables cached per entity class in the order first used; table() fills it, and
     * clearDb deletes rows from every entry, including classes that are not in entities.
     */
    private final Map<Class<?>, Table> tables = new LinkedHashMap<>();
    /**
     * Set by open(); while it is null, execute logs and returns and table() throws.
     */
    private Connection connection;

    /**
     * Null entities or tableVersions become empty; factory may stay null, and converters are then
     * built from their no-argument constructors.
     */
    public SQLiteDao(File dbFile, int dbVersion, Class[] entities, DaoConverterFactory factory,
                     HashMap<String, Integer> tableVersions) {
        this.dbFile = dbFile;
        this.dbVersion = dbVersion;
        this.entities = entities != null ? entities : new Class[0];
        this.factory = factory;
        this.tableVersions = tableVersions != null ? tableVersions : new HashMap<>();
    }

    @Override
    public void connectDb(SuccessStatus successStatus) {
        // open is synchronized, but the callback runs after it returns, on the caller's thread and
        // outside the dao's lock; ok is false if connecting or preparing any listed entity table
        // failed.
        boolean ok = open();
        if (successStatus != null) {
            successStatus.onStatus(ok);
        }
    }

    private synchronized boolean open() {
        try {
            // A live connection is kept as is; the listed classes still pass through table(),
            // which returns cached tables without preparing them again.
            if (connection == null || connection.isClosed()) {
                // Missing parent directories are created first, because SQLite cannot create a
                // database file in a directory that does not exist.
                File dir = dbFile.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
                try (Statement st = connection.createStatement()) {
                    st.executeUpdate("CREATE TABLE IF NOT EXISTS " + META_TABLE
                            + " (tableName TEXT PRIMARY KEY, version INTEGER)");
                    int stored;
                    try (ResultSet rs = st.executeQuery("PRAGMA user_version")) {
                        stored = rs.next() ? rs.getInt(1) : 0;
                    }
                    // Example: a file at user_version 1 opened with dbVersion 2 loses every stored
                    // table version, so prepare later finds stored == null for each existing table
                    // and drops it.
                    if (stored != dbVersion) {
                        // Forgetting the table versions makes every table be created anew.
                        ILogR.D(TAG, "db version", stored, "->", dbVersion);
                        st.executeUpdate("DELETE FROM " + META_TABLE);
                        st.executeUpdate("PRAGMA user_version = " + dbVersion);
                    }
                }
            }
            // Prepares the listed tables now, so schema changes apply at connect time rather than
            // on first use; the first failure ends the loop and makes the result false.
            for (Class<?> cls : entities) {
                table(cls);
            }
            return true;
        } catch (Exception e) {
            ILogR.E(TAG, "connectDb", dbFile, e);
            return false;
        }
    }

    @Override
    public synchronized void clearDb() {
        // Makes sure every listed entity table exists before clearing, so tables not used yet are
        // covered too; a class whose table fails is logged and skipped.
        for (Class<?> cls : entities) {
            tableOrLog(cls);
        }
        // Only rows are deleted; the tables and their recorded versions stay.
        for (Table t : tables.values()) {
            execute("DELETE FROM " + q(t.name), Collections.emptyList());
        }
    }

    @Override
    public synchronized void clearDb(Class<?> entity) {
        Table t = tableOrLog(entity);
        if (t != null) {
            execute("DELETE FROM " + q(t.name), Collections.emptyList());
        }
    }

    @Override
    public synchronized void insertOrReplace(Object entity) {
        if (entity == null) {
            return;
        }
        // The table is found from the object's runtime class, so a subclass instance needs its own
        // @DaoEntity and is stored in that class's table.
        Table t = tableOrLog(entity.getClass());
        if (t == null) {
            return;
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        try {
            // Column names, placeholders and params are built in the order of t.columns, so the
            // nth ? receives the nth column's value.
            for (Column c : t.columns) {
                if (cols.length() > 0) {
                    cols.append(',');
                    marks.append(',');
                }
                cols.append(q(c.name));
                marks.append('?');
                // A failing field read or converter aborts the whole insert before any SQL runs.
                params.add(toColumn(c, c.field.get(entity)));
            }
        } catch (Exception e) {
            ILogR.E(TAG, "insertOrReplace", t.name, e);
            return;
        }
        // The PRIMARY KEY covers the DaoPrimary columns, so a row with the same key values is
        // replaced rather than duplicated; without DaoPrimary the key is every column, so only an
        // identical row is replaced.
        execute("INSERT OR REPLACE INTO " + q(t.name) + " (" + cols + ") VALUES (" + marks + ")", params);
    }

    @Override
    public synchronized void removeItem(Object entity) {
        if (entity == null) {
            return;
        }
        Table t = tableOrLog(entity.getClass());
        if (t != null) {
            // Deletes through the key values read from the object, not by matching all of its
            // fields.
            deleteByKey(t, entity);
        }
    }

    @Override
    public synchronized void removeItem(Class<?> entity, String field, Object... values) {
        // Example: removeItem(X.class, "mac", null) arrives with values == null and matches rows
        // whose mac column is NULL, instead of failing the value count.
        removeItem(entity, new String[]{field}, single(values));
    }

    @Override
    public synchronized void removeItem(Class<?> entity, String[] fields, Object... values) {
        Table t = tableOrLog(entity);
        if (t == null) {
            return;
        }
        List<Object> params = new ArrayList<>();
        // A null where (unknown field or wrong value count) deletes nothing; an empty where (no
        // fields) deletes every row.
        String where = where(t, fields, values, params);
        if (where != null) {
            execute("DELETE FROM " + q(t.name) + where, params);
        }
    }

    @Override
    public synchronized <T> T getRemoveItem(Class<T> entity, String field, Object... values) {
        // getItem puts the table in tables, so tables.get below finds it whenever item is
        // non-null.
        T item = getItem(entity, field, values);
        if (item != null) {
            // The found row is deleted through its key columns, read back from the object just
            // built.
            deleteByKey(tables.get(entity), item);
        }
        return item;
    }

    @Override
    public synchronized <T> T getItem(Class<T> entity, String field, Object... values) {
        return getItem(entity, new String[]{field}, single(values));
    }

    @Override
    public synchronized <T> T getItem(Class<T> entity, String[] fields, Object... values) {
        // select adds LIMIT 1, so only the matching row with the lowest rowid is read.
        List<T> items = select(entity, fields, values, true);
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public synchronized <T> T getItem(Class<? extends T> entity, Class<T> as, String field, Object... values) {
        // Rows are built as instances of entity and returned typed as T.
        return getItem(entity, new String[]{field}, single(values));
    }

    @Override
    public synchronized <T> T getItem(Class<? extends T> entity, Class<T> as, String[] fields, Object... values) {
        List<? extends T> items = select(entity, fields, values, true);
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public synchronized <T> List<T> getItems(Class<T> entity, String field, Object... values) {
        return select(entity, new String[]{field}, single(values), false);
    }

    @Override
    public synchronized <T> List<T> getItems(Class<? extends T> entity, Class<T> as, String field, Object... values) {
        // Copied into a new list because a List<? extends T> cannot be returned as List<T>.
        return new ArrayList<>(select(entity, new String[]{field}, single(values), false));
    }

    @Override
    public synchronized <T> List<T> getItems(Class<? extends T> entity, Class<T> as, String[] fields, Object... values) {
        return new ArrayList<>(select(entity, fields, values, false));
    }

    @Override
    public synchronized <T> List<T> getAll(Class<T> entity) {
        // No fields give an empty WHERE, so every row is returned.
        return select(entity, new String[0], new Object[0], false);
    }

    @Override
    public synchronized <T> List<T> getAll(Class<? extends T> entity, Class<T> as) {
        return new ArrayList<>(select(entity, new String[0], new Object[0], false));
    }

    // region internals

    /** The values of a single-field call: a lone null stands for one null value. */
    private static Object[] single(Object[] values) {
        // A non-null array is used as is; for example getItems(X.class, "a", 1, 2) gives two
        // values for one field, fails the count check in where() and returns an empty list.
        return values != null ? values : new Object[]{null};
    }

    private <T> List<T> select(Class<T> entity, String[] fields, Object[] values, boolean first) {
        List<T> result = new ArrayList<>();
        Table t = tableOrLog(entity);
        if (t == null) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        String where = where(t, fields, values, params);
        if (where == null) {
            return result;
        }
        // Ordering by rowid gives results in storage order and makes LIMIT 1 pick a fixed row;
        // columnList names the columns in t.columns order, which read relies on.
        String sql = "SELECT " + t.columnList + " FROM " + q(t.name) + where + " ORDER BY rowid"
                + (first ? " LIMIT 1" : "");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Any exception while reading a row is logged and ends the loop; the rows read
                    // before it stay in the result.
                    result.add(entity.cast(read(t, rs)));
                }
            }
        } catch (Exception e) {
            ILogR.E(TAG, "select", t.name, e);
        }
        return result;
    }

    /**
     * Builds " WHERE a IS ? AND b IS ?" (empty for no fields) and fills params, or returns null
     * when a field is unknown or the value count does not match.
     */
    private String where(Table t, String[] fields, Object[] values, List<Object> params) {
        // Missing values stand for nulls on every field, so the lookup matches rows where all
        // those columns are NULL.
        if (values == null) {
            values = new Object[fields.length];
        }
        if (fields.length != values.length) {
            ILogR.E(TAG, "lookup needs one value per field", t.name, fields.length, values.length);
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            // byName holds both column names and field names, so either spelling finds the column.
            Column c = t.byName.get(fields[i]);
            if (c == null) {
                ILogR.E(TAG, "no field", fields[i], "in", t.name);
                return null;
            }
            // Example: fields {"mac", "type"} with values {"AA", 2} give  WHERE "mac" IS ? AND
            // "type" IS ? with params ["AA", 2].
            sb.append(i == 0 ? " WHERE " : " AND ").append(q(c.name)).append(" IS ?");
            // Values go through toQuery, not toColumn, so they need not have the field's type.
            params.add(toQuery(c, values[i]));
        }
        return sb.toString();
    }

    private void deleteByKey(Table t, Object entity) {
        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<>();
        try {
            // keys is not empty for a table with columns, since Table falls back to all columns.
            for (Column c : t.keys) {
                sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(q(c.name)).append(" IS ?");
                params.add(toColumn(c, c.field.get(entity)));
            }
        } catch (Exception e) {
            ILogR.E(TAG, "removeItem", t.name, e);
            return;
        }
        execute("DELETE FROM " + q(t.name) + sb, params);
    }

    private void execute(String sql, List<Object> params) {
        // Only a null connection is caught here; a closed one shows up as a logged SQLException.
        if (connection == null) {
            ILogR.E(TAG, "db not connected", sql);
            return;
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            ILogR.E(TAG, "execute", sql, e);
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            // Bound as NULL for null, double for Double or Float, long for any other Number
            // (Boolean arrives here as 1 or 0), and text for the rest, such as converter output,
            // enum names and JSON.
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else if (v instanceof Double || v instanceof Float) {
                ps.setDouble(i + 1, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                ps.setLong(i + 1, ((Number) v).longValue());
            } else {
                ps.setString(i + 1, v.toString());
            }
        }
    }

    /** The value written to a column for a field value. */
    @SuppressWarnings("unchecked")
    private Object toColumn(Column c, Object v) {
        if (v == null) {
            return null;
        }
        // A converter takes precedence over the type rules, even for numeric or boolean fields,
        // whose columns are then TEXT.
        if (c.converter != null) {
            return c.converter.fromObjToString(v);
        }
        Class<?> type = c.type;
        if (type == Boolean.class) {
            // Example: true is written as 1 into an INTEGER column and read back by fromColumn as
            // getInt != 0.
            return ((Boolean) v) ? 1 : 0;
        }
        if (type == String.class || type == Character.class || Number.class.isAssignableFrom(type)) {
            return v;
        }
        if (type.isEnum()) {
            return ((Enum<?>) v).name();
        }
        // Gson is given the field's generic type, so a List<Foo> field keeps its element type
        // through the round trip with fromColumn.
        return gson.toJson(v, c.field.getGenericType());
    }

    /** The parameter a lookup value binds to: numbers and strings as they are. */
    private Object toQuery(Column c, Object v) {
        // Values already in stored form pass through, so an enum column can be queried with its
        // name string and a converter column with its converted text.
        if (v == null || v instanceof Number || v instanceof String) {
            return v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof Enum || v instanceof Character) {
            return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        }
        // Anything else, such as a list or map, is encoded as insertOrReplace would encode it,
        // through the converter or as JSON.
        return toColumn(c, v);
    }

    private Object read(Table t, ResultSet rs) throws Exception {
        // Uses the no-argument constructor found in Table; fields that are not stored keep
        // whatever it sets.
        Object obj = t.constructor.newInstance();
        for (int i = 0; i < t.columns.size(); i++) {
            Column c = t.columns.get(i);
            // Column i of the result set is column i of t.columns, because select lists columns in
            // that order.
            Object v = fromColumn(c, rs, i + 1);
            // A NULL for a primitive field is skipped, leaving the constructor's value, since
            // Field.set rejects null for a primitive.
            if (v != null || !c.field.getType().isPrimitive()) {
                c.field.set(obj, v);
            }
        }
        return obj;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object fromColumn(Column c, ResultSet rs, int i) throws SQLException {
        // NULL is checked first because getInt, getLong and the like return 0 for NULL.
        if (rs.getObject(i) == null) {
            return null;
        }
        if (c.converter != null) {
            return c.converter.fromStringToOBj(rs.getString(i));
        }
        Class<?> type = c.type;
        if (type == String.class) {
            return rs.getString(i);
        } else if (type == Integer.class) {
            return rs.getInt(i);
        } else if (type == Long.class) {
            return rs.getLong(i);
        } else if (type == Short.class) {
            return rs.getShort(i);
        } else if (type == Byte.class) {
            return rs.getByte(i);
        } else if (type == Boolean.class) {
            return rs.getInt(i) != 0;
        } else if (type == Double.class) {
            return rs.getDouble(i);
        } else if (type == Float.class) {
            return rs.getFloat(i);
        } else if (type == Character.class) {
            String s = rs.getString(i);
            // An empty stored string gives null, which read then skips for a char field.
            return s.isEmpty() ? null : s.charAt(0);
        } else if (type.isEnum()) {
            // An unknown enum name throws IllegalArgumentException, which select logs, ending the
            // read.
            return Enum.valueOf((Class<Enum>) type, rs.getString(i));
        }
        // Any other type is JSON written by toColumn.
        return gson.fromJson(rs.getString(i), c.field.getGenericType());
    }

    private Table tableOrLog(Class<?> cls) {
        try {
            return table(cls);
        } catch (Exception e) {
            // Covers a class without @DaoEntity or a no-argument constructor, a converter that
            // cannot be built, a missing connection and SQL failures.
            ILogR.E(TAG, "no table for", cls, e);
            return null;
        }
    }

    /** The table of an entity class, created (or recreated) on first use. */
    private Table table(Class<?> cls) throws Exception {
        // Cached tables are returned without checking the connection or the schema again.
        Table t = tables.get(cls);
        if (t != null) {
            return t;
        }
        if (connection == null) {
            throw new IllegalStateException("db not connected");
        }
        t = new Table(cls);
        prepare(t);
        // Cached only after prepare succeeds, so a class that failed is tried again on its next
        // use.
        tables.put(cls, t);
        return t;
    }

    private void prepare(Table t) throws SQLException {
        // stored stays null when the table has never been recorded, for example after open wiped
        // the versions.
        Integer stored = null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT version FROM " + META_TABLE + " WHERE tableName = ?")) {
            ps.setString(1, t.name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    stored = rs.getInt(1);
                }
            }
        }
        Set<String> existing = new HashSet<>();
        Set<String> existingKeys = new HashSet<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT name, pk FROM pragma_table_info(?)")) {
            ps.setString(1, t.name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    existing.add(rs.getString(1));
                    if (rs.getInt(2) > 0) {
                        existingKeys.add(rs.getString(1));
                    }
                }
            }
        }
        Set<String> wanted = new HashSet<>();
        Set<String> wantedKeys = new HashSet<>();
        for (Column c : t.columns) {
            wanted.add(c.name);
            // keys holds the same Column objects as columns, so contains finds them by identity.
            if (t.keys.contains(c)) {
                wantedKeys.add(c.name);
            }
        }
        try (Statement st = connection.createStatement()) {
            // Only column names and key membership are compared, not column types. Example: adding
            // a field rssi to an entity makes wanted differ from existing, so the table is dropped
            // and all its rows are lost.
            if (!existing.isEmpty() && (stored == null || stored != t.version
                    || !existing.equals(wanted) || !existingKeys.equals(wantedKeys))) {
                ILogR.D(TAG, "recreate table", t.name, stored, "->", t.version);
                st.executeUpdate("DROP TABLE " + q(t.name));
                existing.clear();
            }
            if (existing.isEmpty()) {
                // Example: tableName "dev" with columns mac (String, @DaoPrimary) and rssi (int)
                // gives CREATE TABLE "dev" ("mac" TEXT, "rssi" INTEGER, PRIMARY KEY ("mac")).
                StringBuilder sb = new StringBuilder("CREATE TABLE ").append(q(t.name)).append(" (");
                StringBuilder pk = new StringBuilder();
                for (Column c : t.columns) {
                    sb.append(q(c.name)).append(' ').append(c.sqlType).append(", ");
                    if (t.keys.contains(c)) {
                        pk.append(pk.length() == 0 ? "" : ", ").append(q(c.name));
                    }
                }
                if (pk.length() > 0) {
                    sb.append("PRIMARY KEY (").append(pk).append("))");
                } else {
                    sb.setLength(sb.length() - 2);
                    sb.append(')');
                }
                st.executeUpdate(sb.toString());
            }
        }
        // The version is recorded on every prepare, including when the table was kept unchanged.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO " + META_TABLE + " (tableName, version) VALUES (?, ?)")) {
            ps.setString(1, t.name);
            ps.setInt(2, t.version);
            ps.executeUpdate();
        }
    }

    /** Quotes a table or column name taken from an entity class. */
    private static String q(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * Maps a primitive field type to its wrapper, so the type rules only test wrappers; char is
     * the one primitive left for the last return.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private final class Table {
        final String name;
        final int version;
        final Constructor<?> constructor;
        final List<Column> columns = new ArrayList<>();
        final List<Column> keys = new ArrayList<>();
        final Map<String, Column> byName = new HashMap<>();
        final String columnList;

        Table(Class<?> cls) throws NoSuchMethodException {
            DaoEntity daoEntity = cls.getAnnotation(DaoEntity.class);
            if (daoEntity == null) {
                throw new IllegalArgumentException(cls.getName() + " has no @DaoEntity");
            }
            name = daoEntity.tableName();
            Integer mapVersion = tableVersions.get(name);
            version = mapVersion != null ? mapVersion : daoEntity.version();
            // A missing no-argument constructor throws NoSuchMethodException here; setAccessible
            // lets a private constructor be used.
            constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);

            // Superclass fields first; a field hidden by a subclass field of the same column name
            // is left out.
            List<Class<?>> chain = new ArrayList<>();
            // Inserting at index 0 puts the topmost superclass first.
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            Map<String, Column> ordered = new LinkedHashMap<>();
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Static, transient and synthetic fields (such as an inner class's reference
                    // to its outer instance) and @DaoIgnore fields get no column.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(DaoIgnore.class)) {
                        continue;
                    }
                    Column column = new Column(f);
                    // Removing before put moves a redeclared column name to the subclass's
                    // position and keeps the subclass field with its own annotations.
                    ordered.remove(column.name);
                    ordered.put(column.name, column);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Column c : ordered.values()) {
                columns.add(c);
                byName.put(c.name, c);
                if (c.primary) {
                    keys.add(c);
                }
                sb.append(sb.length() == 0 ? "" : ", ").append(q(c.name));
            }
            // Field names are added after all column names and only where free, so a field name
            // never hides another field's column name. Example: a field deviceMac with
            // @DaoField("mac") can be looked up as mac or as deviceMac.
            for (Column c : columns) {
                byName.putIfAbsent(c.field.getName(), c);
            }
            // Without @DaoPrimary every column forms the key, used both for PRIMARY KEY and for
            // removeItem(Object).
            if (keys.isEmpty()) {
                keys.addAll(columns);
            }
            columnList = sb.toString();
        }
    }

    private final class Column {
        final Field field;
        final String name;
        final Class<?> type;
        final boolean primary;
        final DaoColumnConverter converter;
        final String sqlType;

        Column(Field f) {
            field = f;
            // setAccessible lets private fields be read by insertOrReplace and set by read.
            field.setAccessible(true);
            DaoField daoField = f.getAnnotation(DaoField.class);
            name = daoField != null ? daoField.value() : f.getName();
            type = boxed(f.getType());
            primary = f.isAnnotationPresent(DaoPrimary.class);
            DaoFieldConverter fieldConverter = f.getAnnotation(DaoFieldConverter.class);
            // Building the converter can throw IllegalArgumentException, which fails the whole
            // Table, and tableOrLog then logs it.
            converter = fieldConverter != null ? converter(fieldConverter.value()) : null;
            // Converter columns are always TEXT, as are String, Character, enum and JSON fields.
            if (converter == null && (type == Boolean.class || type == Integer.class || type == Long.class
                    || type == Short.class || type == Byte.class)) {
                sqlType = "INTEGER";
            } else if (converter == null && (type == Double.class || type == Float.class)) {
                sqlType = "REAL";
            } else {
                sqlType = "TEXT";
            }
        }
    }

    /** The factory's converter, or a new instance of the class when the factory gives none. */
    private DaoColumnConverter converter(Class<? extends DaoColumnConverter> cls) {
        // The factory is asked first; otherwise a new instance is made for each column using the
        // class, and a class without a no-argument constructor throws, naming the class.
        DaoColumnConverter converter = factory != null ? factory.getConverter(cls) : null;
        if (converter != null) {
            return converter;
        }
        try {
            Constructor<? extends DaoColumnConverter> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("no converter " + cls.getName(), e);
        }
    }

    // endregion
}
