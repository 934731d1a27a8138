/*
 * Stand-in for play-services-measurement (not served by Maven): a long preference.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

/** A long value kept in memory. */
public final class LongPreference {
    private long value;

    public synchronized void set(long value) {
        this.value = value;
    }

    public synchronized long get() {
        return value;
    }
}
