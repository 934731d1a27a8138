package app.cache;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The store of a size-bounded cache whose keys are held weakly: the entries, the running total of
 * their charged sizes, the bound, and the keys queued for eviction at the next overflow.
 */
public final class WeakCache {
    public final Object map = new WeakHashMap<>();
    public final Object evictionQueue = new ArrayList<>();
    public final int maxSize;
    public int size;

    /** A cache bounded to that many MiB. */
    public WeakCache(int megabytes) {
        this.maxSize = megabytes << 20;
    }
}
