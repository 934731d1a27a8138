/*
 * Stand-in for play-services-measurement (not served by Maven): the screen tracker.
 * Only what BlockGroup's engagement role, TaskRunnable and EventTask call.
 */
package app.tasks;

import android.os.Bundle;

/** The screen the user is on (a name), if any was set. */
public final class ScreenTracker {
    public String current;
    /** The service this tracker belongs to. */
    public Object host;

    /** The current screen, or null when there is none or details are not allowed. */
    public Object currentScreen(boolean allowed) {
        return allowed ? current : null;
    }

    /** Enters the screen current and logs its screen_view event with the service. */
    public void logScreenView(TriggerIdentity current, TriggerIdentity previous, long time, boolean fromApp,
            Bundle event) {
        this.current = current != null ? current.toString() : null;
        if (current != null) {
            event.putString("_sn", current.screenName);
            event.putString("_sc", current.screenClass);
        }
        if (previous != null) {
            event.putString("_pn", previous.screenName);
        }
        ((AnalyticsService) host).eventLogger.logEvent(fromApp ? "app" : "auto", "screen_view", event);
    }
}
