package app.mp4;

/**
 * 'tkhd': the track's presentation size and its duration in milliseconds (-1 when unknown).
 */
public final class TrackHeader {
    public final float width;
    public final float height;
    public final long duration;

    public TrackHeader(float width, float height, long duration) {
        this.width = width;
        this.height = height;
        this.duration = duration;
    }
}
