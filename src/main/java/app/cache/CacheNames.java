package app.cache;

/**
 * How cache files are named: their names start with a key of prefixLength characters, by which
 * SortComparator (kind 7) orders them.
 */
public final class CacheNames {
    public static int prefixLength;
}
