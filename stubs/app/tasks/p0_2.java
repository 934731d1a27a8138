package app.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for play-services-measurement's worker thread (not served by Maven): x runs a task on
 * it.
 */
public final class p0_2 {
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void x(Runnable task) {
        worker.execute(task);
    }
}
