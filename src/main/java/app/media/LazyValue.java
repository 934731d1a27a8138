package app.media;

/**
 * A TIFF tag value too large to read with its directory: its field type and where its bytes lie.
 */
public final class LazyValue extends ByteRange {
    public final short type;

    public LazyValue(short type, int offset, int length) {
        super(offset, length);
        this.type = type;
    }

    @Override
    public String toString() {
        return "LazyValue{type=" + type + ", offset=" + offset + ", length=" + length + "}";
    }
}
