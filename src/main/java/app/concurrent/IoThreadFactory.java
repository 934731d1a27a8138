package app.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the threads of one IoExecutor pool: named after the pool, with the given priority.
 */
public final class IoThreadFactory implements ThreadFactory {
    public final int priority;
    public final String name;

    public IoThreadFactory(int priority, String name) {
        this.priority = priority;
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setPriority(priority);
        return thread;
    }
}
