/*
 * Stand-in for play-services-measurement (not served by Maven): a delayed runnable (schedule/cancel).
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

/** A task run once after a delay on its scheduler's handler; scheduling again replaces the delay. */
public abstract class ScheduledTask implements Runnable {
    public final TaskScheduler scheduler;

    public ScheduledTask(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public final void schedule(long delayMillis) {
        cancel();
        if (delayMillis >= 0) {
            scheduler.getHandler().postDelayed(this, delayMillis);
        }
    }

    public final void cancel() {
        scheduler.getHandler().removeCallbacks(this);
    }
}
