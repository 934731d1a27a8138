/*
 * Caches small byte payloads in one process-wide weak map keyed by media file, so all MemoryCache
 * instances share a single size budget. cacheBytes adds an entry and, when the tracked total
 * exceeds the budget, first evicts keys queued by an earlier trim. If that is not enough, it
 * recounts live entries, evicts from the end of a sorted list and queues part of the survivors for
 * the next round.
 */
package app.image;

import app.cache.WeakCache;

import app.browser.SortComparator;
import app.media2.BaseMediaFile;
import app.media2.ContextInitializer;
import app.storage.CachingSource;
import app.storage.DataSource;

import android.content.Context;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MemoryCache extends CachingSource implements ContextInitializer {
    public static final WeakCache cache2 = new WeakCache(1);

    /**
     * Forwards the context only when the wrapped source accepts one; other sources are left alone.
     */
    @Override
    public final void initialize(final Context context) {
        final DataSource source = this.source;
        if (source instanceof ContextInitializer) {
            ((ContextInitializer)source).initialize(context);
        }
    }

    @Override
    public final byte[] loadCached() {
        final CacheEntry entry = (CacheEntry) ((WeakHashMap) cache2.map).get(this.cache);
        Object data = null;
        if (entry != null) {
            // A read refreshes lastAccess on the entry.
            entry.lastAccess = SystemClock.uptimeMillis();
            data = entry.data;
        }
        return (byte[]) data;
    }

    @Override
    public final void cacheBytes(final byte[] bytes) {
        // Payloads over 262144 bytes are not cached, and the call returns without touching the
        // map.
        final int MAX_CACHE_ITEM_SIZE = 262144;
        if (bytes.length > MAX_CACHE_ITEM_SIZE) {
            return;
        }
        final WeakCache holder = cache2;
        final ArrayList recycle = (ArrayList) holder.evictionQueue;
        final int maxSize = holder.maxSize;
        final WeakHashMap<Object, CacheEntry> weakHashMap = (WeakHashMap<Object, CacheEntry>) holder.map;
        // Each entry is charged its byte length plus 28 toward the shared total.
        final CacheEntry value = new CacheEntry(28 + bytes.length, bytes);
        weakHashMap.put(this.cache, value);
        holder.size += value.size;
        // evict the keys queued by an earlier trim first
        while (holder.size > maxSize && !recycle.isEmpty()) {
            final Object key = ((WeakReference) recycle.remove(recycle.size() - 1)).get();
            if (key != null) {
                final CacheEntry removed = weakHashMap.remove(key);
                if (removed != null) {
                    holder.size -= removed.size;
                }
            }
        }
        if (holder.size > maxSize) {
            // Entries whose keys were collected are gone from the map, so the total is recounted
            // from what remains before deciding to trim.
            Set<Map.Entry<Object, CacheEntry>> entrySet = weakHashMap.entrySet();
            final ArrayList<Map.Entry<Object, CacheEntry>> entries = new ArrayList<>(entrySet.size());
            int size = 0;

            for (final Map.Entry<Object, CacheEntry> entry : entrySet) {
                size += entry.getValue().size;
                entries.add(entry);
            }

            final int originalSize = entries.size();
            holder.size = size;
            if (size > maxSize) {
                // Entries are removed from the end of the order given by SortComparator(2) until
                // the total fits.
                Collections.sort(entries, new SortComparator(2));
                while (holder.size > maxSize) {
                    final Map.Entry<Object, CacheEntry> entry2 = entries.remove(entries.size() - 1);
                    holder.size -= entry2.getValue().size;
                    weakHashMap.remove(entry2.getKey());
                }
                // Queues weak references to surviving entries at index originalSize -
                // originalSize/8 or later: with 16 entries the start is 14, so if one was evicted
                // index 14 is queued, and if three were, none is.
                for (int i = Math.max(0, originalSize - originalSize / 8); i < entries.size(); i++) {
                    final Object key = entries.get(i).getKey();
                    if (key != null) {
                        recycle.add(new WeakReference(key));
                    }
                }
            }
        }
    }

    public MemoryCache(final BaseMediaFile mediaFile, final DataSource dataSource) {
        super(mediaFile, dataSource);
    }
}
