package app.ntfs;

/**
 * Receives dirty bits; FileRecord ORs them in until written.
 */
public interface Dirtyable {
    void markDirty(byte b);
}
