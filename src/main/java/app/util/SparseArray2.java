package app.util;

import java.util.Arrays;

/**
 * A map from short keys to objects, kept as two arrays sorted by key (like SparseArrayCompat).
 * Removal only marks a slot {@link #DELETED} and sets {@link #garbage}; {@link #gc()} compacts.
 * Callers that read {@link #size}, {@link #keys} or {@link #values} directly call gc() first
 * when garbage is set.
 */
public class SparseArray2 implements Cloneable {
    public static final Object DELETED = new Object();

    public boolean garbage;
    public short[] keys;
    public Object[] values;
    public int size;

    public SparseArray2() {
        this(10);
    }

    public SparseArray2(int initialCapacity) {
        keys = new short[Math.max(initialCapacity, 0)];
        values = new Object[keys.length];
    }

    @Override
    public SparseArray2 clone() {
        try {
            SparseArray2 copy = (SparseArray2) super.clone();
            copy.keys = keys.clone();
            copy.values = values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The value for key, or null. */
    public Object get(short key) {
        return get(key, null);
    }

    public Object get(short key, Object valueIfMissing) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i < 0 || values[i] == DELETED) {
            return valueIfMissing;
        }
        return values[i];
    }

    /** Same as {@link #get(short)}. */
    public Object lookup(short key) {
        return get(key, null);
    }

    public void remove(short key) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0 && values[i] != DELETED) {
            values[i] = DELETED;
            garbage = true;
        }
    }

    /** Drops the slots marked deleted. */
    public void gc() {
        int n = size;
        int o = 0;
        for (int i = 0; i < n; i++) {
            Object value = values[i];
            if (value != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = value;
                    values[i] = null;
                }
                o++;
            }
        }
        garbage = false;
        size = o;
    }

    public void put(short key, Object value) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        if (i < size && values[i] == DELETED) {
            keys[i] = key;
            values[i] = value;
            return;
        }
        if (garbage && size >= keys.length) {
            gc();
            // Compaction moved the slots, so the place is searched again.
            i = ~Arrays.binarySearch(keys, 0, size, key);
        }
        if (size >= keys.length) {
            int capacity = Math.max(size + 1, keys.length * 2);
            keys = Arrays.copyOf(keys, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        if (size - i != 0) {
            System.arraycopy(keys, i, keys, i + 1, size - i);
            System.arraycopy(values, i, values, i + 1, size - i);
        }
        keys[i] = key;
        values[i] = value;
        size++;
    }

    public int size() {
        if (garbage) {
            gc();
        }
        return size;
    }

    public short keyAt(int index) {
        if (garbage) {
            gc();
        }
        return keys[index];
    }

    public Object valueAt(int index) {
        if (garbage) {
            gc();
        }
        return values[index];
    }

    /** The index of key, or a negative number when it is missing. */
    public int indexOfKey(short key) {
        if (garbage) {
            gc();
        }
        return Arrays.binarySearch(keys, 0, size, key);
    }

    public void clear() {
        Arrays.fill(values, 0, size, null);
        size = 0;
        garbage = false;
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(keys[i]).append('=');
            Object value = values[i];
            buffer.append(value != this ? value : "(this Map)");
        }
        return buffer.append('}').toString();
    }
}
