package app.work;

/**
 * A result that is filled in later: value holds it (an AtomicLong for ChainedBitmap's kind 2).
 */
public final class PendingResult {
    public final Object value;

    public PendingResult(Object value) {
        this.value = value;
    }
}
