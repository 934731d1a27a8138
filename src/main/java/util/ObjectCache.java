package util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small least-recently-used map: it keeps at most {@code capacity} entries and drops the one
 * used longest ago when a new one comes in.
 */
public final class ObjectCache {
    private final LinkedHashMap map;

    public ObjectCache(final int capacity) {
        map = new LinkedHashMap(capacity + 1, 1f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    /** Stores the value and returns it. */
    public synchronized Object put(Object key, Object value) {
        map.put(key, value);
        return value;
    }
}
