/*
 * Caches inflated colour state lists per ColorCacheKey, each key mapping to a SparseArray from
 * resource id to entry, with additions guarded by lock. Because the map is a WeakHashMap, a key's
 * lists can drop out once nothing else holds that key.
 */
package app.res;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * The colour state lists DragHelper.loadColorStateList inflated, per Resources and theme, and the
 * TypedValue each thread reuses.
 */
public final class ResourceCache {
    public static final Object lock = new Object();
    public static final WeakHashMap colorCaches = new WeakHashMap(0);
    public static final ThreadLocal typedValueHolder = new ThreadLocal();

    private ResourceCache() {
    }

    public static void addColor(ColorCacheKey key, int id, ColorStateList value, Resources.Theme theme) {
        synchronized (lock) {
            SparseArray entries = (SparseArray) colorCaches.get(key);
            if (entries == null) {
                entries = new SparseArray();
                colorCaches.put(key, entries);
            }
            // The configuration is copied, so later changes to the Resources' configuration leave
            // the recorded one as it was when the list was inflated.
            entries.append(id, new ColorCacheEntry(value, new Configuration(key.resources.getConfiguration()), theme));
        }
    }
}
