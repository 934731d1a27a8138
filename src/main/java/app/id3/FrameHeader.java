package app.id3;

/**
 * An ID3v2 frame header: the frame id (3 or 4 ASCII bytes, big-endian) and the data size.
 */
public final class FrameHeader {
    public final int id;
    public final int size;

    public FrameHeader(int id, int size) {
        this.id = id;
        this.size = size;
    }
}
