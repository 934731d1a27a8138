/*
 * Gives each new, unstarted thread the pool name plus a counter suffix, and the priority fixed at
 * construction.
 */
package app.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after their pool ("TransferThread-1", ...) at the given priority.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int priority;
    public final String name;
    /**
     * Atomic, so concurrent newThread calls get distinct suffixes; the first thread is numbered 1.
     */
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int priority, String name) {
        this.priority = priority;
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setPriority(priority);
        return thread;
    }
}
