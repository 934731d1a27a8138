package boxes;

/**
 * A run of an item's bytes: its length and offset.
 */
public final class Extent {
    public final int length;
    public final long offset;

    public Extent(int length, long offset) {
        this.length = length;
        this.offset = offset;
    }
}
