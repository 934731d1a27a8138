/*
 * Pairs a cached object with its charged size and the uptime millis of its last access.
 */
package app.image;

import android.os.SystemClock;

public final class CacheEntry {
    public long lastAccess;
    public final Object data;
    public final int size;

    public CacheEntry(final int size, final Object data) {
        this.lastAccess = SystemClock.uptimeMillis();
        this.data = data;
        this.size = size;
    }
}
