/*
 * Stand-in for play-services-measurement (not served by Maven): the measurement preferences.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

/** The stored values: the time of the last engagement. */
public final class Preferences {
    public final LongPreference lastEngagement = new LongPreference();
}
