/*
 * ScheduledTask whose kind decides what runs when it fires; the owner is untyped and is cast for
 * each kind, so it must match the kind. Kind 0 records engagement for a block group at the current
 * elapsed time and updates the session. Kind 1 logs and flushes an upload task's uploader. Any
 * other kind broadcasts the next queued trigger notification to its app package and then flushes
 * triggers.
 */
package app.tasks;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.compat.BroadcastHelper;
import fs.ext.BlockGroup;

public final class TaskRunnable extends ScheduledTask {
    public final int kind;
    public final Object owner;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BlockGroup engagement = (BlockGroup) this.owner;
                EngagementTracker scheduler = (EngagementTracker) engagement.owner;
                scheduler.assertMainThread();
                AnalyticsService app = (AnalyticsService) scheduler.service;
                app.clock.getClass();
                // Elapsed realtime is read once for engagement and again for the session, so the
                // two may differ slightly.
                long timestamp = SystemClock.elapsedRealtime();
                engagement.recordEngagement(false, false, timestamp);
                SessionTracker tracker = app.session;
                AnalyticsService.requireActive(tracker);
                app.clock.getClass();
                tracker.updateSession(SystemClock.elapsedRealtime());
                break;
            case 1:
                UploadTask task = (UploadTask) this.owner;
                task.assertInitialized();
                DiagnosticLog diagnostics = ((AnalyticsService) task.host).log;
                AnalyticsService.requireStarted(diagnostics);
                diagnostics.events.info("Starting upload from DelayedRunnable");
                task.uploader.flush();
                break;
            default:
                AppMeasurementService service = (AppMeasurementService) this.owner;
                service.getTaskQueue().checkMain();
                String packageName = (String) service.triggerQueue.pollFirst();
                // An empty queue gives null from pollFirst, so no broadcast is sent, but
                // flushTriggers still runs.
                if (packageName != null) {
                    service.getClock().getClass();
                    // The send time is recorded as elapsed realtime, not wall time.
                    service.lastTriggerTime = SystemClock.elapsedRealtime();
                    EventLogger logger = service.getLogger().events;
                    logger.log(packageName, "Sending trigger URI notification to app");
                    Intent intent = new Intent();
                    intent.setAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                    // Setting the package limits delivery to that one app.
                    intent.setPackage(packageName);
                    Context context = service.contextHolder.context;
                    // Below API 34 a plain broadcast is sent; from API 34 on, the intent is sent
                    // with BroadcastOptions prepared by the helper.
                    if (Build.VERSION.SDK_INT < 34) {
                        context.sendBroadcast(intent);
                    } else {
                        BroadcastHelper.sendBroadcastWithOptions(context, intent,
                                BroadcastHelper.prepareOptions(BroadcastOptions.makeBasic()).toBundle());
                    }
                }
                service.flushTriggers();
                break;
        }
    }

    public TaskRunnable(Object owner, TaskScheduler taskScheduler, int kind) {
        super(taskScheduler);
        this.kind = kind;
        this.owner = owner;
    }
}
