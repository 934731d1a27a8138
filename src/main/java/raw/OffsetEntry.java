package raw;

/**
 * Bytes in the file: their size and offset.
 */
public class OffsetEntry extends ParsedEntry {
    public final int size;
    public final long offset;

    public OffsetEntry(int size, long offset) {
        this.size = size;
        this.offset = offset;
    }

    @Override
    public String describe() {
        return "size=" + size + ", offset=" + offset;
    }
}
