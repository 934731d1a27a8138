/*
 * Stand-in for play-services-measurement (not served by Maven): the session tracker.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

/** Keeps the time of the last activity in the session. */
public final class SessionTracker {
    public long lastActivity;

    public synchronized void updateSession(long elapsedRealtime) {
        lastActivity = elapsedRealtime;
    }
}
