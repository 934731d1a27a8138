package errors;

import java.util.Map;

import app.report.CrashReporter;

/**
 * The crash reporter under the name the metadata readers use: {@code handle(t, keys)} reports like
 * {@link CrashReporter#report(Throwable, Map)}.
 */
public class ErrorHandler extends CrashReporter {
    public ErrorHandler(int kind) {
        super(kind);
    }

    public static void handle(Throwable t, Map<String, String> keys) {
        report(t, keys);
    }
}
