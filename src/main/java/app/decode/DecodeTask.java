package app.decode;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import app.browser.BitmapViewHolder;
import app.concurrent.QueuedTask;

/**
 * Runs a decode on an IoExecutor pool, in the queue's {@link #order}, and hands the finished task
 * to its callback on the main thread. state bits: 1 cancelled, 2 running, 4 done. A failed
 * decode leaves {@link #error} (an ExecutionException whose cause is the failure) and is also
 * reported through DecodeCallback.showError.
 */
public class DecodeTask extends QueuedTask {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public volatile int state;
    public volatile Object result;
    public volatile Exception error;
    public final Callable callable;
    public final DecodeCallback callback;

    public DecodeTask(long order, Callable callable, DecodeCallback callback) {
        // The task runs its own callable, so the queue item wraps no other runnable.
        super(null);
        this.order = order;
        this.callable = callable;
        this.callback = callback;
    }

    @Override
    public void run() {
        if ((state & 1) != 0) {
            return;
        }
        state |= 2;
        try {
            result = callable.call();
        } catch (Exception | OutOfMemoryError e) {
            error = new ExecutionException(e);
            String message = e.getMessage();
            callback.showError(message != null ? message : e.getClass().getSimpleName(), e);
        } finally {
            // Keeps the cancel bit, clears running and marks done.
            state = (state & 1) | 4;
        }
        MAIN.post(this::deliver);
    }

    /** A holder that was rebound or recycled meanwhile no longer waits for this task. */
    private void deliver() {
        if (callback instanceof BitmapViewHolder && ((BitmapViewHolder) callback).loadTask != this) {
            return;
        }
        callback.showDecoded(this);
    }
}
