package reports;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Crashlytics' shared background executor (firebase-crashlytics is not served by
 * Maven): one worker thread, made when the first task comes.
 */
public final class ExecutorHolder {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ExecutorHolder() {
    }
}
