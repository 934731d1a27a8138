package app.logging;

import java.util.logging.Logger;

/**
 * The app's java.util.logging logger, for callers that log with logp(level, tag, method, msg).
 */
public final class Log {
    public static final Logger LOGGER = Logger.getLogger("app");

    private Log() {
    }
}
