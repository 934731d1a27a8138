/*
 * Stand-in for play-services-measurement (not served by Maven): the user-engagement tracker.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

import android.os.Looper;

/** Tracks engagement for its service; records on the main thread. */
public final class EngagementTracker {
    public final AnalyticsService service;
    public boolean ready = true;

    public EngagementTracker(AnalyticsService service) {
        this.service = service;
    }

    public void checkOnWorkerThread() {
        // measurement work runs on its worker, here the service handler's (main) thread
        assertMainThread();
    }

    public void assertMainThread() {
        if (Looper.myLooper() != service.getHandler().getLooper()) {
            throw new IllegalStateException("Called on the wrong thread");
        }
    }

    public void checkReady() {
        if (!ready) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
