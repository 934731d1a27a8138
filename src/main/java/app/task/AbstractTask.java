package app.task;

/**
 * A decode that can be cancelled while it runs. state bits: 1 cancelled, 2 running, 4 done.
 */
public abstract class AbstractTask {
    public volatile int state;

    /** True once the task was cancelled; a running call stops at its next check. */
    public final boolean isStopped() {
        return (state & 1) != 0;
    }

    /** Marks the task cancelled; true when it will not run or will stop. */
    public abstract boolean cancel(boolean mayInterrupt);

    public abstract Object call() throws Exception;
}
