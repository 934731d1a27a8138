/*
 * Access-ordered map that evicts its least recently used entry once it holds more than 64.
 */
package fs.ext;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache<K, V> extends LinkedHashMap<K, V> {
    public final int maxEntries;

    public LruCache() {
        // Capacity 65 with load factor 1.0 lets 64 entries stay without a resize.
        super(65, 1.0f, true);
        this.maxEntries = 64;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> entry) {
        return size() > this.maxEntries;
    }
}
