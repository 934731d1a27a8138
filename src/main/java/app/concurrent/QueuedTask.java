package app.concurrent;

/**
 * A task in one of IoExecutor's priority queues: the queue orders tasks by {@link #order}, which
 * holds the priority in its high bits and the submission sequence below. Subclasses that are
 * tasks themselves override run().
 */
public class QueuedTask implements Runnable {
    public final Runnable runnable;
    public long order;

    public QueuedTask(Runnable runnable) {
        this.runnable = runnable;
    }

    protected QueuedTask() {
        this.runnable = null;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
