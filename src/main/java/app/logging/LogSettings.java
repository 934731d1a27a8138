package app.logging;

/**
 * App-wide log verbosity, as an android.util.Log priority: Log2 drops messages below it. The
 * "debug3" setting lowers it to DEBUG (MainActivity.initLogging).
 */
public final class LogSettings {
    public static volatile int level = android.util.Log.INFO;

    private LogSettings() {
    }
}
