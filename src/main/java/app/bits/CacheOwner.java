package app.bits;

/**
 * Something whose key locks it and keys its cached children.
 */
public interface CacheOwner {
    Object getKey();
}
