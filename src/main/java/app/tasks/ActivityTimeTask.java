/*
 * Handles an activity lifecycle change on the scheduler's main thread, using the timestamp it was
 * built with: mode 0 handles a resume and any other mode handles a pause. A pause logs the time
 * and posts a DelayedCheckTask two seconds later. It stores that check on the parser so a later
 * resume can remove it, and it may cancel the engagement timer. A resume logs the time and may
 * cancel the engagement timer and restart engagement timing at the resume time. It then drops the
 * pending check, clears both trigger markers, may retry trigger registration and has the time
 * keeper track the current wall time.
 */
package app.tasks;

import app.monitor.Parser;
import app.timing.TimeKeeper;
import fs.ext.BlockGroup;

import java.util.Objects;

public final class ActivityTimeTask implements Runnable {
    /**
     * Picks the branch in run: 0 is the resume path and every other value is the pause path.
     */
    public final int mode;
    public final MeasurementScheduler owner;
    /**
     * Activity event time. It is logged in both paths; on resume it becomes the engagement start
     * and last time, and on pause it becomes the check's end time.
     */
    public final long timestamp;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MeasurementScheduler scheduler3 = this.owner;
                BlockGroup engagement = scheduler3.engagement;
                // Both assertions run before any scheduler or host state is read.
                scheduler3.assertMainThread();
                scheduler3.assertInitialized();
                MeasurementApp app2 = (MeasurementApp) scheduler3.host;
                DiagnosticsLog diagnostics2 = app2.diagnostics;
                MeasurementApp.requireStarted(diagnostics2);
                long resumeTime = this.timestamp;
                diagnostics2.events.log(resumeTime, "Activity resumed, time");
                Runs runs = app2.config;
                // With this flag on, engagement restarts when deferral is asked for or the
                // scheduler has triggers pending; with it off, the trigger state flag is used
                // instead of the scheduler field.
                if (runs.isEnabled(null, Flags.ENGAGEMENT_ON_RESUME)) {
                    if (runs.shouldDefer() || scheduler3.triggersPending) {
                        ((MeasurementScheduler) engagement.owner).assertMainThread();
                        ((TaskRunnable) engagement.timer).cancel();
                        // The timer is cancelled first, then both engagement times are set to the
                        // resume time, so the record starts from this resume.
                        engagement.lastTimestamp = resumeTime;
                        engagement.startTime = resumeTime;
                    }
                } else {
                    // Deferral short-circuits the test: the trigger state is only checked and read
                    // when deferral is not asked for.
                    boolean resetEngagement = runs.shouldDefer();
                    if (!resetEngagement) {
                        TriggerState triggerState = app2.triggerState;
                        MeasurementApp.requireInitialized(triggerState);
                        resetEngagement = triggerState.flag.isSet();
                    }
                    if (resetEngagement) {
                        ((MeasurementScheduler) engagement.owner).assertMainThread();
                        ((TaskRunnable) engagement.timer).cancel();
                        engagement.lastTimestamp = resumeTime;
                        engagement.startTime = resumeTime;
                    }
                }
                Parser parser2 = scheduler3.parser;
                MeasurementScheduler scheduler4 = (MeasurementScheduler) parser2.scheduler;
                scheduler4.assertMainThread();
                MeasurementApp app3 = (MeasurementApp) scheduler4.host;
                DelayedCheckTask pendingCheck = (DelayedCheckTask) parser2.pendingCheck;
                // The pause path stores the check it posts here, so removing it stops a check from
                // an earlier pause running after the activity came back; with no earlier pause the
                // field is null and nothing is removed.
                if (pendingCheck != null) {
                    scheduler4.handler.removeCallbacks(pendingCheck);
                }
                TriggerState triggerState2 = app3.triggerState;
                TriggerRegistrar registrar = app3.registrar;
                MeasurementApp.requireInitialized(triggerState2);
                // Both trigger markers are cleared here, and the engagement test above reads them
                // on the next resume.
                triggerState2.flag.set(false);
                scheduler4.assertMainThread();
                scheduler4.triggersPending = false;
                if (app3.config.isEnabled(null, Flags.TRIGGER_URI_RETRY)) {
                    MeasurementApp.requireRegistered(registrar);
                    // A retry happens only when the feature flag is on and the registrar still
                    // holds a pending registration.
                    if (registrar.pending) {
                        DiagnosticsLog diagnostics3 = app3.diagnostics;
                        MeasurementApp.requireStarted(diagnostics3);
                        diagnostics3.events.info("Retrying trigger URI registration in foreground");
                        MeasurementApp.requireRegistered(registrar);
                        registrar.retry();
                    }
                }
                TimeKeeper keeper = scheduler3.timeKeeper;
                MeasurementScheduler scheduler5 = (MeasurementScheduler) keeper.owner;
                scheduler5.assertMainThread();
                MeasurementApp app4 = (MeasurementApp) scheduler5.host;
                // Wall-clock tracking runs only when isAnalyticsReady reports true.
                if (app4.isAnalyticsReady()) {
                    app4.clock.getClass();
                    keeper.track(System.currentTimeMillis());
                }
                return;
            default:
                MeasurementScheduler scheduler = this.owner;
                scheduler.assertMainThread();
                scheduler.assertInitialized();
                MeasurementApp app = (MeasurementApp) scheduler.host;
                DiagnosticsLog diagnostics = app.diagnostics;
                MeasurementApp.requireStarted(diagnostics);
                diagnostics.events.log(this.timestamp, "Activity paused, time");
                Parser parser = scheduler.parser;
                MeasurementScheduler scheduler2 = (MeasurementScheduler) parser.scheduler;
                ((MeasurementApp) scheduler2.host).clock.getClass();
                // The check takes the current wall time as its start and the activity timestamp as
                // its end.
                DelayedCheckTask timeoutRunnable = new DelayedCheckTask(parser, System.currentTimeMillis(), this.timestamp);
                parser.pendingCheck = timeoutRunnable;
                // Posted with a 2000 ms delay on the scheduler's handler; a resume inside that
                // window removes it before it runs.
                scheduler2.handler.postDelayed(timeoutRunnable, 2000L);
                // Under deferral the engagement timer is already stopped at pause, not only on the
                // next resume.
                if (app.config.shouldDefer()) {
                    ((TaskRunnable) scheduler.engagement.timer).cancel();
                }
                return;
        }
    }

    /**
     * Both branches store the same values, so mode only matters in run; a null scheduler throws
     * NullPointerException here.
     */
    public ActivityTimeTask(MeasurementScheduler measurementScheduler, long timestamp, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.timestamp = timestamp;
                Objects.requireNonNull(measurementScheduler);
                this.owner = measurementScheduler;
                break;
            default:
                this.timestamp = timestamp;
                Objects.requireNonNull(measurementScheduler);
                this.owner = measurementScheduler;
                break;
        }
    }
}
