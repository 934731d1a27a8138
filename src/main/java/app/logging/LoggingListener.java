/*
 * Implements LogListener with a log method that only checks whether its tag is loggable at DEBUG
 * level.
 */
package app.logging;

import V1.q_2;

import android.util.Log;

public final class LoggingListener implements LogListener {
    @Override // app.logging.LogListener
    public final void log(q_2 session) {
        Log.isLoggable("FirebaseCrashlytics", 3);
    }
}
