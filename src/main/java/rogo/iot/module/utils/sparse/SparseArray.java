package rogo.iot.module.utils.sparse;

import java.util.Arrays;

/**
 * Map from int keys to values, kept as two parallel arrays sorted by key. All methods are
 * synchronized, since callers use one instance from several threads.
 */
public class SparseArray<E> {
    private int[] keys = new int[10];
    private Object[] values = new Object[10];
    private int size;

    public SparseArray() {
    }

    /** The value for the key, or null when absent. */
    @SuppressWarnings("unchecked")
    public synchronized E get(int key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i >= 0 ? (E) values[i] : null;
    }

    /** Adds the value, replacing any value already held for the key. */
    public synchronized void put(int key, E value) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }

    /** Removes the key; nothing happens when it is absent. */
    public synchronized void remove(int key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i < 0) {
            return;
        }
        System.arraycopy(keys, i + 1, keys, i, size - i - 1);
        System.arraycopy(values, i + 1, values, i, size - i - 1);
        size--;
        values[size] = null;
    }

    public synchronized void clear() {
        Arrays.fill(values, 0, size, null);
        size = 0;
    }
}
