/*
 * Process-wide holder of two single-thread I/O pools whose queues order work by SortComparator(0).
 * submit wraps a runnable in a QueuedTask stamped by nextSequence, so queued tasks run by priority
 * first and by submission order second; remove cancels a task still waiting in either pool.
 */
package app.browser;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.concurrent.IoThreadFactory;
import app.concurrent.QueuedTask;
import app.concurrent.RunnableWrapper;

public final class IoExecutor {
    /**
     * Created lazily by getInstance; the synchronized getter keeps concurrent first calls from
     * building two instances.
     */
    public static IoExecutor instance;

    public final ThreadPoolExecutor mainIoExecutor;
    public final ThreadPoolExecutor slowIoExecutor;

    public static final SortComparator priorityOrder = new SortComparator(0);

    public final AtomicLong sequence;

    public IoExecutor() {
        this.sequence = new AtomicLong(0L);
        // One core thread that stays alive, so main work runs strictly one task at a time in queue
        // order.
        this.mainIoExecutor = new ThreadPoolExecutor(
                1, 1, 1L, TimeUnit.HOURS,
                new PriorityBlockingQueue<>(4, priorityOrder),
                new IoThreadFactory(
                        5, "MainIo"));
        // No core threads: with an unbounded queue the pool starts one worker when work arrives
        // and lets it exit after five idle minutes.
        this.slowIoExecutor = new ThreadPoolExecutor(
                0, 1, 5L, TimeUnit.MINUTES,
                new PriorityBlockingQueue<>(4, priorityOrder),
                new IoThreadFactory(
                        5, "SlowIo"));
    }

    public static synchronized IoExecutor getInstance() {
        if (instance == null) {
            instance = new IoExecutor();
        }
        return instance;
    }

    /**
     * Lower values run first; for example nice 1 with counter 7 gives 1<<55|7, ahead of nice 2
     * with counter 3, while nice -1 masks to 255 and runs last.
     */
    public final long nextSequence(byte nice) {
        // Priority in the high bits, submission order in the low bits
        return sequence.getAndIncrement() | (nice & 255L) << 55;
    }

    /**
     * Only the main pool receives work here.
     */
    public final QueuedTask submit(Runnable fileEntry, byte key) {
        long seq = nextSequence(key);
        RunnableWrapper command = new RunnableWrapper(0, fileEntry);
        QueuedTask queueItem = new QueuedTask(command);

        queueItem.order = seq;
        mainIoExecutor.execute(queueItem);
        return queueItem;
    }

    /**
     * Takes a task that has not started yet out of whichever pool holds it.
     */
    public final boolean remove(Runnable task) {
        return mainIoExecutor.remove(task) || slowIoExecutor.remove(task);
    }
}
