package app.keyed;

/**
 * An entry ordered by its key (null first).
 */
public class KeyedEntry {
    public Comparable key;
}
