package app.common;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** Closes c, ignoring null and any IOException. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes a resource; null is ignored and a failure is thrown on. */
    public static void release(AutoCloseable resource) throws Exception {
        if (resource != null) {
            resource.close();
        }
    }
}
