package app.boxes;

/**
 * The sample sizes of a track: one size for every sample, or a table.
 */
public final class IntValues {
    public final int[] values;
    public final int fixedValue;
    public final int count;

    public IntValues(int[] values) {
        this.values = values;
        this.fixedValue = 0;
        this.count = values.length;
    }

    public IntValues(int fixedValue, int count) {
        this.values = null;
        this.fixedValue = fixedValue;
        this.count = count;
    }

    public int getInt(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index " + index + " of " + count);
        }
        return values == null ? fixedValue : values[index];
    }
}
