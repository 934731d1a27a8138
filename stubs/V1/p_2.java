package V1;

/**
 * Stand-in for Crashlytics' "write log line" task (shrunk to V1.p_2; not served by Maven).
 */
public final class p_2 implements Runnable {
    public final r_2 core;
    public final long elapsed;
    public final String message;
    public final int kind;

    public p_2(r_2 core, long elapsed, String message, int kind) {
        this.core = core;
        this.elapsed = elapsed;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        core.writeToLog(elapsed, message);
    }
}
