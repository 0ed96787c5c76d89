/*
 * Tests SQLiteDao, which maps annotated classes to tables in an SQLite file under a JUnit
 * temporary directory. Item inherits uuid and label from BaseItem, mixes primitive, array, map and
 * converter-backed fields, and has a composite primary key of uuid and key; Note is a plain entity
 * with a String id. open builds a DAO for both classes and asserts on connectDb's callback right
 * after the call, so the callback must have run before connectDb returns. The cases cover round
 * trips, lookups by one or several columns, removal and clearing, and dropping a table's rows when
 * its version changes.
 */
package rogo.iot.module.platform.dao;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SQLiteDaoTest {

    /**
     * Stored through ExtraConverter as the JSON text Gson makes of it.
     */
    static class Extra {
        String name;
        int level;
    }

    /**
     * Null passes through in both directions, which lets a null extraInfo be written and read back
     * as null.
     */
    public static class ExtraConverter implements DaoColumnConverter<Extra> {
        private static final Gson gson = new Gson();

        @Override
        public Extra fromStringToOBj(String s) {
            return s != null ? gson.fromJson(s, Extra.class) : null;
        }

        @Override
        public String fromObjToString(Extra obj) {
            return obj != null ? gson.toJson(obj) : null;
        }
    }

    /**
     * Not an entity itself; its annotated uuid field forms Item's primary key together with key,
     * as the lookups by uuid and key show.
     */
    static class BaseItem {
        @DaoField("uuid")
        @DaoPrimary
        private String uuid;
        private String label;
    }

    /**
     * Version 2 is the fallback used when the versions map passed to SQLiteDao has no Item entry,
     * as the last test shows.
     */
    @DaoEntity(tableName = "Item", version = 2)
    static class Item extends BaseItem {
        static int instances;
        @DaoField("key")
        @DaoPrimary
        private int key;
        private long sortId;
        private boolean primary;
        private int[] attrs;
        private HashMap<Integer, int[]> states;
        @DaoField("extraInfo")
        @DaoFieldConverter(ExtraConverter.class)
        private Extra extraInfo;
        @DaoIgnore
        private int ignored;
        private transient int temp;

        private Item() {
        }

        Item(String uuid, int key, String label) {
            ((BaseItem) this).uuid = uuid;
            ((BaseItem) this).label = label;
            this.key = key;
        }
    }

    @DaoEntity(tableName = "Note")
    static class Note {
        @DaoPrimary
        private String id;
        private String text;
    }

    /**
     * Returns an ExtraConverter when asked for a class that ExtraConverter can be assigned to, and
     * null for any other class.
     */
    private static final DaoConverterFactory FACTORY = clazz ->
            clazz.isAssignableFrom(ExtraConverter.class) ? new ExtraConverter() : null;

    @TempDir
    File dir;

    /**
     * Every call opens the same test.db file at database version 1, so a second open in one test
     * sees the rows written through the first.
     */
    private IDao open(HashMap<String, Integer> versions) {
        IDao dao = new SQLiteDao(new File(dir, "test.db"), 1, new Class[]{Item.class, Note.class}, FACTORY, versions);
        boolean[] ok = new boolean[1];
        dao.connectDb(result -> ok[0] = result);
        assertTrue(ok[0]);
        return dao;
    }

    private static HashMap<String, Integer> versions(int itemVersion) {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("Item", itemVersion);
        return map;
    }

    @Test
    void roundTripWithConverterAndCompositeKey() {
        IDao dao = open(versions(2));
        Item item = new Item("u1", 7, "lamp");
        item.sortId = 1234567890123L;
        item.primary = true;
        item.attrs = new int[]{1, 2, 3};
        item.states = new HashMap<>();
        item.states.put(1, new int[]{1, 0});
        item.extraInfo = new Extra();
        item.extraInfo.name = "x";
        item.extraInfo.level = 3;
        item.ignored = 9;
        item.temp = 5;
        dao.insertOrReplace(item);
        // Same uuid but a different key, so this adds a second row because the key is composite.
        dao.insertOrReplace(new Item("u1", 8, "other key"));

        // Column names first, then the values in the same order as a vararg list.
        Item read = dao.getItem(Item.class, new String[]{"uuid", "key"}, "u1", 7);
        assertNotNull(read);
        assertEquals("lamp", ((BaseItem) read).label);
        assertEquals(1234567890123L, read.sortId);
        assertTrue(read.primary);
        assertArrayEquals(new int[]{1, 2, 3}, read.attrs);
        assertArrayEquals(new int[]{1, 0}, read.states.get(1));
        assertEquals("x", read.extraInfo.name);
        assertEquals(3, read.extraInfo.level);
        assertEquals(0, read.ignored);
        assertEquals(0, read.temp);

        // Same composite key: replaced, not added.
        item.extraInfo = null;
        ((BaseItem) item).label = "lamp 2";
        // Same uuid and key as the first insert, so the row is replaced: the count stays at 2 and
        // extraInfo reads back as null through the converter.
        dao.insertOrReplace(item);
        List<Item> all = dao.getAll(Item.class);
        assertEquals(2, all.size());
        Item replaced = dao.getItem(Item.class, "key", new Object[]{7});
        assertEquals("lamp 2", ((BaseItem) replaced).label);
        assertNull(replaced.extraInfo);

        // The second class argument only types the result; the returned object is still an Item.
        BaseItem asBase = dao.getItem(Item.class, BaseItem.class, "label", "other key");
        assertSame(Item.class, asBase.getClass());
    }

    @Test
    void lookupWithoutMatch() {
        IDao dao = open(versions(2));
        dao.insertOrReplace(new Item("u1", 1, "a"));
        assertNull(dao.getItem(Item.class, "uuid", "nope"));
        // A matching uuid with the wrong key gives null, so every listed column must match.
        assertNull(dao.getItem(Item.class, new String[]{"uuid", "key"}, new Object[]{"u1", 2}));
        assertTrue(dao.getItems(Item.class, "label", "b").isEmpty());
        assertTrue(dao.getAll(Note.class).isEmpty());
        // A field the entity does not have gives no row, not an exception.
        assertNull(dao.getItem(Item.class, "entityId", "u1"));
        // getRemoveItem with no match gives null instead of throwing.
        assertNull(dao.getRemoveItem(Note.class, "id", "none"));
    }

    @Test
    void multiColumnLookup() {
        IDao dao = open(versions(2));
        Item a = new Item("u1", 1, "a");
        a.primary = true;
        Item b = new Item("u1", 2, "b");
        Item c = new Item("u2", 1, "c");
        c.primary = true;
        dao.insertOrReplace(a);
        dao.insertOrReplace(b);
        dao.insertOrReplace(c);

        // Only a has uuid u1 and primary true; b shares the uuid, but its primary is false.
        List<BaseItem> found = dao.getItems(Item.class, BaseItem.class, new String[]{"uuid", "primary"}, "u1", true);
        assertEquals(1, found.size());
        assertEquals("a", found.get(0).label);
        // Two rows match: the first stored one is returned.
        BaseItem first = dao.getItem(Item.class, BaseItem.class, new String[]{"key", "primary"}, new Object[]{1, true});
        assertEquals("a", first.label);
        assertEquals("c", ((BaseItem) dao.getItem(Item.class, new String[]{"uuid", "key"}, "u2", 1)).label);
        assertEquals(2, dao.getItems(Item.class, "uuid", new Object[]{"u1"}).size());
    }

    @Test
    void removal() {
        IDao dao = open(versions(2));
        dao.insertOrReplace(new Item("u1", 1, "a"));
        dao.insertOrReplace(new Item("u1", 2, "b"));
        dao.insertOrReplace(new Item("u2", 1, "c"));
        dao.insertOrReplace(new Item("u3", 1, "d"));

        // Removal by object matches on the primary key only: the label differs from the stored b,
        // yet b is removed.
        dao.removeItem(new Item("u1", 2, "ignored label"));
        assertNull(dao.getItem(Item.class, new String[]{"uuid", "key"}, "u1", 2));
        assertNotNull(dao.getItem(Item.class, new String[]{"uuid", "key"}, "u1", 1));

        // Removal by column list; afterwards no u1 rows remain.
        dao.removeItem(Item.class, new String[]{"uuid", "key"}, new Object[]{"u1", 1});
        assertTrue(dao.getItems(Item.class, "uuid", "u1").isEmpty());

        // Returns the removed row, which is then gone from the table.
        Item removed = dao.getRemoveItem(Item.class, "uuid", "u2");
        assertEquals("c", ((BaseItem) removed).label);
        assertNull(dao.getItem(Item.class, "uuid", "u2"));

        dao.removeItem(Item.class, "label", "d");
        assertTrue(dao.getAll(Item.class).isEmpty());

        Note note = new Note();
        note.id = "n1";
        dao.insertOrReplace(note);
        dao.insertOrReplace(new Item("u4", 1, "e"));
        // clearDb(Note.class) empties only Note's table, while clearDb() with no class empties
        // every table.
        dao.clearDb(Note.class);
        assertTrue(dao.getAll(Note.class).isEmpty());
        assertEquals(1, dao.getAll(Item.class).size());
        dao.clearDb();
        assertTrue(dao.getAll(Item.class).isEmpty());
    }

    @Test
    void tableVersionChangeDropsRows() {
        // The first open at version 2 writes one row of each entity.
        IDao first = open(versions(2));
        first.insertOrReplace(new Item("u1", 1, "a"));
        Note note = new Note();
        note.id = "n1";
        note.text = "kept";
        first.insertOrReplace(note);

        // Same versions: rows stay.
        assertEquals(1, open(versions(2)).getAll(Item.class).size());

        // Item's version changes: its rows go, Note's stay.
        IDao second = open(versions(3));
        assertTrue(second.getAll(Item.class).isEmpty());
        assertEquals("kept", second.getItem(Note.class, "id", "n1").text);
        // Written at version 3, so the next open, which falls back to version 2, has a row to
        // drop.
        second.insertOrReplace(new Item("u1", 1, "a"));

        // Absent from the map: the @DaoEntity version (2) counts, which differs from 3 again.
        IDao third = open(new HashMap<>());
        assertTrue(third.getAll(Item.class).isEmpty());
        assertNotNull(third.getItem(Note.class, "id", "n1"));
    }
}
