package app.boxes;

/**
 * Bytes left in the file: their offset and size.
 */
public final class DataLocation {
    public final long offset;
    public final int size;

    public DataLocation(long offset, int size) {
        this.offset = offset;
        this.size = size;
    }
}
