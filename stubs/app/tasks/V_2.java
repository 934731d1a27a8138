package app.tasks;

import android.util.Log;

/**
 * Stand-in for play-services-measurement's logger (not served by Maven): B logs warnings and G
 * verbose messages, which is all StorageReceiver's kind 2 uses.
 */
public final class V_2 {
    public final Sink B = new Sink(Log.WARN);
    public final Sink G = new Sink(Log.VERBOSE);

    public static final class Sink {
        public final int priority;

        public Sink(int priority) {
            this.priority = priority;
        }

        public void a(String message) {
            Log.println(priority, "FA", message);
        }
    }
}
