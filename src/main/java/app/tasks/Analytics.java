package app.tasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import app.logging.Log2;
import app.report.CrashReporter;

/**
 * The app's reporting facade. Log lines and tracked values are logged (the last value per key is
 * kept); once the application has set {@link #handler}, all three calls are handed to it, and
 * before that exceptions go to the crash reporter.
 */
public final class Analytics {
    /** What the application's handler (app.setup.Callbacks) receives. */
    public interface Handler {
        void log(String tag, String message);

        void report(Throwable t);

        void track(String key, String value);
    }

    /** Set once by the application at start (NexusViewerApplication). */
    public static volatile Handler handler;

    private static Analytics instance;

    public final Map<String, String> tracked = new LinkedHashMap<>();

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void log(String tag, String message) {
        Log2.log(Level.INFO, tag, message);
        Handler h = handler;
        if (h != null) {
            h.log(tag, message);
        }
    }

    public void report(Throwable t) {
        Handler h = handler;
        if (h != null) {
            h.report(t);
        } else {
            CrashReporter.getInstance().report(t);
        }
    }

    public void track(String key, String value) {
        synchronized (tracked) {
            tracked.put(key, value);
        }
        Log2.log(Level.INFO, "Analytics", key + ": " + value);
        Handler h = handler;
        if (h != null) {
            h.track(key, value);
        }
    }
}
