package app.setup;

import app.tasks.Analytics;

/**
 * The reporting handler the application gives Analytics (kind 29): log lines and tracked values
 * become log lines of the crash reporting library (Crashlytics), and reports its recorded
 * exceptions.
 */
public final class Callbacks implements Analytics.Handler {
    public final int kind;

    public Callbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public void log(String tag, String message) {
        write(tag + ": " + message);
    }

    @Override
    public void report(Throwable t) {
        R1.c.a().b(t);
    }

    @Override
    public void track(String key, String value) {
        write(key + " = " + value);
    }

    private static void write(String line) {
        V1.r_2 core = R1.c.a().a;
        core.o.a_3.a(new V1.p_2(core, System.currentTimeMillis() - core.d, line, 0));
    }
}
