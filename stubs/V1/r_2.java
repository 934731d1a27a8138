package V1;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Crashlytics' core (shrunk to V1.r_2; not served by Maven): its start time
 * {@link #d}, and the disk-write worker ({@code o.a_3}) that writes log lines, here into memory
 * and the log.
 */
public final class r_2 {
    /** Start time in ms; log lines carry the time since. */
    public final long d = System.currentTimeMillis();

    public final Workers o = new Workers();

    /** The log lines written so far ("elapsed message"). */
    public final List<String> lines = new ArrayList<>();

    void writeToLog(long elapsed, String message) {
        synchronized (lines) {
            lines.add(elapsed + " " + message);
        }
        Log.d("FirebaseCrashlytics", message);
    }

    /** Crashlytics' workers; a_3 is the one that writes to disk. */
    public static final class Workers {
        public final Worker a_3 = new Worker();
    }

    /** A worker running its tasks one after another on its own thread. */
    public static final class Worker {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "Crashlytics Disk Write");
            thread.setDaemon(true);
            return thread;
        });

        public void a(Runnable task) {
            executor.execute(task);
        }
    }
}
