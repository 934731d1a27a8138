package compat;

import app.upload.RateLimiter;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.ForcedSender;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for Crashlytics' report-queue flush lambda (firebase-crashlytics is not served by Maven;
 * R8 merged it into a runnable chosen by kind, 14 here): sends the events the limiter's transport
 * holds at once, through data transport's real ForcedSender, then opens the latch. A failure to
 * send still opens it.
 */
public final class TaskRunnable implements Runnable {
    public final RateLimiter limiter;
    public final int kind;
    public final CountDownLatch latch;

    public TaskRunnable(RateLimiter limiter, int kind, CountDownLatch latch) {
        this.limiter = limiter;
        this.kind = kind;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            ForcedSender.sendBlocking(limiter.transport, Priority.HIGHEST);
        } catch (Exception e) {
            // not sent now: the transport keeps the events for its own schedule
        }
        latch.countDown();
    }
}
