/*
 * Stand-in for play-services-measurement (not served by Maven): the screen tracker.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

/** The screen the user is on (a name), if any was set. */
public final class ScreenTracker {
    public String current;

    /** The current screen, or null when there is none or details are not allowed. */
    public Object currentScreen(boolean allowed) {
        return allowed ? current : null;
    }
}
