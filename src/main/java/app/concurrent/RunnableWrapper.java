package app.concurrent;

import java.util.logging.Level;

import app.logging.Log2;

/**
 * Runs a task for IoExecutor (kind 0): an exception escaping the task is logged, so it neither
 * ends the shared I/O thread nor the app.
 */
public final class RunnableWrapper implements Runnable {
    public final int kind;
    public final Runnable runnable;

    public RunnableWrapper(int kind, Runnable runnable) {
        this.kind = kind;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            Log2.log(Level.SEVERE, "IoExecutor", runnable.toString(), e);
        }
    }

    @Override
    public String toString() {
        return runnable.toString();
    }
}
