package app.setup;

import app.report.CrashReporter;

/**
 * Start-up of the crash reporting: an uncaught exception is reported before the default handler
 * runs. Installed once, however often the activity starts.
 */
public final class Setup {
    private static boolean installed;

    public static synchronized void init() {
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            CrashReporter.getInstance().report(error);
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }
}
