package app.boxes;

/**
 * 'mvhd' or 'mdhd': creation time (seconds since 1904), time scale and duration in that scale.
 */
public final class MovieHeader {
    public final long creationTime;
    public final int timeScale;
    public final long duration;

    public MovieHeader(long creationTime, int timeScale, long duration) {
        this.creationTime = creationTime;
        this.timeScale = timeScale;
        this.duration = duration;
    }

    /**
     * A count of this header's time units in milliseconds, or -1 without a time scale.
     */
    public long toMillis(long units) {
        return timeScale > 0 ? units * 1000L / timeScale : -1;
    }

    /**
     * The duration in milliseconds.
     */
    public long getDuration() {
        return toMillis(duration);
    }
}
