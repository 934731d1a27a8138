package app.boxes;

/**
 * Where a box lies: its file position and size.
 */
public final class BoxInfo {
    public final long position;
    public final long size;

    public BoxInfo(long position, long size) {
        this.position = position;
        this.size = size;
    }
}
