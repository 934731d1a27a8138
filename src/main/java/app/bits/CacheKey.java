package app.bits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ordering key for the node cache. Equal wrapped keys compare as 0, so a lookup with a fresh
 * CacheKey finds the stored entry. Otherwise keys order by the wrapped key's hash, then by
 * creation serial, so the order holds for a fresh key too.
 */
public final class CacheKey implements Comparable {

    public final static AtomicInteger counter = new AtomicInteger(0);
    public final Object key;
    public final int serial;

    public CacheKey(Object ik) {
        serial = counter.getAndIncrement();
        this.key = ik;
    }

    /**
     * Assumes the key is not null and the other object is a CacheKey.
     */
    @Override
    public final int compareTo(Object o) {

        CacheKey ic = (CacheKey) o;
        if (key.equals(ic.key)) {
            return 0;
        }
        int byHash = Integer.compare(key.hashCode(), ic.key.hashCode());
        if (byHash != 0) {
            return byHash;
        }
        return serial < ic.serial ? -1 : serial > ic.serial ? 1 : 0;
    }

    @Override
    public final boolean equals(Object obj) {

        if (obj instanceof CacheKey) {

            CacheKey ccKey = (CacheKey) obj;
            return key.equals(ccKey.key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }
}
