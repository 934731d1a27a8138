package app.media;

/**
 * A run of bytes in the file that a TIFF tag points at: its offset and length.
 */
public class ByteRange {
    public final int offset;
    public final int length;

    public ByteRange(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    @Override
    public String toString() {
        return "ByteRange{offset=" + offset + ", length=" + length + "}";
    }
}
