package R1;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseCrashlytics (firebase-crashlytics, shrunk to R1.c; not served by Maven):
 * a() is getInstance(), b(t) is recordException(t). Recorded exceptions are kept in memory and
 * logged; nothing is sent anywhere.
 */
public final class c {
    private static c instance;

    /** The core that keeps the log lines. */
    public final V1.r_2 a;

    /** Every exception recorded so far. */
    public final List<Throwable> recorded = new ArrayList<>();

    private c(V1.r_2 core) {
        this.a = core;
    }

    public static synchronized c a() {
        if (instance == null) {
            instance = new c(new V1.r_2());
        }
        return instance;
    }

    /** Records a non-fatal exception. */
    public void b(Throwable t) {
        if (t == null) {
            Log.w("FirebaseCrashlytics", "A null value was passed to recordException. Ignoring.");
            return;
        }
        synchronized (recorded) {
            recorded.add(t);
        }
        Log.w("FirebaseCrashlytics", "Recorded exception", t);
    }
}
