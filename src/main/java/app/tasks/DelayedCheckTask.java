/*
 * Runnable that the pause path posts with a delay; when it runs, it wraps itself in a DispatchTask
 * and posts that to the host app's task worker.
 */
package app.tasks;

import app.dispatch.DispatchTask;
import app.monitor.Parser;

import java.util.Objects;

public final class DelayedCheckTask implements Runnable {
    public final Parser owner;
    /**
     * Wall time at which the pause was handled; endTime holds the activity's own pause timestamp.
     */
    public final long startTime;
    public final long endTime;

    @Override
    public final void run() {
        TaskWorker listener = ((MeasurementApp) ((MeasurementScheduler) this.owner.scheduler).host).listener;
        MeasurementApp.requireStarted(listener);
        listener.post(new DispatchTask(16, this));
    }

    public DelayedCheckTask(Parser parser, long startTime, long endTime) {
        Objects.requireNonNull(parser);
        this.owner = parser;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
