/*
 * Stand-in for play-services-measurement (not served by Maven): the measurement service and its components.
 * Only what BlockGroup's engagement role, TaskRunnable and EventTask call.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

/** The measurement service: its clock, logs, preferences, screen and event components. */
public final class AnalyticsService implements TaskScheduler {
    public final Clock clock = new Clock();
    public final DiagnosticLog log = new DiagnosticLog();
    public final Preferences preferences = new Preferences();
    public final Settings settings = new Settings();
    public final ScreenTracker screenTracker = new ScreenTracker();
    public final EventFactory screenEvents = new EventFactory();
    public final EventLogger eventLogger = new EventLogger("Event");
    public final SessionTracker session = new SessionTracker();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean enabled = true;

    {
        screenTracker.host = this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    private static void check(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public static void checkPreferences(Object component) {
        check(component);
    }

    public static void checkLog(Object component) {
        check(component);
    }

    public static void checkComponent(Object component) {
        check(component);
    }

    public static void requireActive(Object component) {
        check(component);
    }

    public static void requireStarted(Object component) {
        check(component);
    }

    public static void requireInitialized(Object component) {
        check(component);
    }

    /** The wall and elapsed clocks. */
    public static final class Clock {
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }

    /** Consent settings: restricted means no screen details go with events. */
    public static final class Settings {
        public boolean restricted;

        public boolean isRestricted() {
            return restricted;
        }
    }
}
