package app.report;

import java.util.Map;
import java.util.logging.Level;

import app.logging.Log2;

/**
 * Reports caught exceptions: each is logged and recorded by the crash reporting library
 * (Crashlytics, R1.c). Keys given with a report are logged with it.
 */
public class CrashReporter {
    public static CrashReporter instance;

    public final int kind;

    public CrashReporter(int kind) {
        this.kind = kind;
    }

    public static synchronized CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter(2);
        }
        return instance;
    }

    public void report(Throwable t) {
        Log2.log(Level.WARNING, "CrashReporter", "Reported", t);
        R1.c.a().b(t);
    }

    public void recordException(Throwable t) {
        report(t);
    }

    /** Reports t with the given keys (e.g. "fileName"); keys may be null. */
    public static void report(Throwable t, Map<String, String> keys) {
        Log2.log(Level.WARNING, "CrashReporter", keys == null ? "Reported" : "Reported " + keys, t);
        R1.c.a().b(t);
    }
}
