/*
 * Stand-in for play-services-measurement (not served by Maven): the scheduler that runs measurement's delayed tasks.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

import android.os.Handler;

/** Gives the handler that delayed tasks are posted to. */
public interface TaskScheduler {
    Handler getHandler();
}
