package app.logging;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * The app's logging helper: java.util.logging levels, written to android.util.Log under the
 * caller's tag. Messages below {@link #threshold} or below {@link LogSettings#level} are dropped.
 * Encoded byte arrays (the code's hidden strings) are logged as they are, never decoded.
 */
public final class Log2 {
    public static final String TAG = "App";

    /**
     * Encoded format of the LUN line (type, block count, block size). Its bytes are not in the
     * sources, so it stays empty; like every hidden string it is logged undecoded.
     */
    public static final byte[] FORMAT = {};

    /** Encoded "device detached" event. Its bytes are not in the sources; logged undecoded. */
    public static final byte[] DEVICE_DETACHED = {};

    /** Messages of a lower level are dropped; OFF drops all. */
    public static volatile Level threshold = Level.ALL;

    private Log2() {
    }

    public static boolean isLoggable(Level level) {
        return level.intValue() != Level.OFF.intValue()
                && !threshold.equals(Level.OFF)
                && level.intValue() >= threshold.intValue()
                && priority(level) >= LogSettings.level;
    }

    /** android.util.Log priority of a java.util.logging level. */
    public static int priority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return android.util.Log.ERROR;
        if (value >= Level.WARNING.intValue()) return android.util.Log.WARN;
        if (value >= Level.INFO.intValue()) return android.util.Log.INFO;
        if (value >= Level.FINE.intValue()) return android.util.Log.DEBUG;
        return android.util.Log.VERBOSE;
    }

    public static void log(Level level, String message) {
        log(level, TAG, message, (Throwable) null);
    }

    /** Logs the messages joined by spaces under tag. */
    public static void log(Level level, String tag, String... messages) {
        if (!isLoggable(level)) return;
        log(level, tag, messages.length == 1 ? messages[0] : String.join(" ", messages),
                (Throwable) null);
    }

    public static void log(Level level, String tag, String message, Throwable t) {
        if (!isLoggable(level)) return;
        StringBuilder text = new StringBuilder();
        if (message != null) text.append(message);
        if (t != null) {
            if (text.length() > 0) text.append('\n');
            text.append(android.util.Log.getStackTraceString(t));
        }
        android.util.Log.println(priority(level), tag != null ? tag : TAG, text.toString());
    }

    public static void logMessage(Level level, String tag, String message) {
        log(level, tag, message, (Throwable) null);
    }

    public static void logException(Level level, String tag, String message, Throwable t) {
        log(level, tag, message, t);
    }

    public static void logThrowable(Level level, String tag, String message, Throwable t) {
        log(level, tag, message, t);
    }

    public static void logWithThrowable(Level level, String tag, String message, Throwable t) {
        log(level, tag, message, t);
    }

    public static void logThrown(Level level, String tag, String message, Throwable t) {
        log(level, tag, message, t);
    }

    /** Logs an encoded message (left undecoded) followed by the plain text. */
    public static void write(Level level, byte[] encoded, String message) {
        if (!isLoggable(level)) return;
        log(level, TAG, Arrays.toString(encoded) + " " + message, (Throwable) null);
    }

    /** Logs an encoded format (left undecoded) followed by its arguments. */
    public static void logFormat(Level level, byte[] encodedFormat, String... args) {
        if (!isLoggable(level)) return;
        StringBuilder text = new StringBuilder(Arrays.toString(encodedFormat));
        for (String arg : args) text.append(' ').append(arg);
        log(level, TAG, text.toString(), (Throwable) null);
    }

    /** Logs an encoded event name, left undecoded. */
    public static void logEvent(Level level, byte[] encodedEvent) {
        if (!isLoggable(level)) return;
        log(level, TAG, Arrays.toString(encodedEvent), (Throwable) null);
    }
}
