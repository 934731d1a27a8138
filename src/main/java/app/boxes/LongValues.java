package app.boxes;

/**
 * The chunk offsets of a track.
 */
public final class LongValues {
    public final long[] values;

    public LongValues(long[] values) {
        this.values = values;
    }

    public long getLong(int index) {
        return values[index];
    }
}
