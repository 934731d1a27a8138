/*
 * Accumulates flag bits; markDirty by default just forwards its bits to addFlags.
 */
package app.ntfs;

public interface Dirtyable {
    void addFlags(byte b);

    default void markDirty(byte b) {
        addFlags(b);
    }
}
