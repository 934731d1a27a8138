package app.ebml;

/**
 * Matroska dates count nanoseconds from 2001-01-01T00:00:00 UTC.
 */
public final class MatroskaTime {
    public static final long EPOCH_MILLIS = 978307200000L;

    private MatroskaTime() {
    }
}
