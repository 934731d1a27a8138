/*
 * Serves two separate uses, chosen by constructor. One times user engagement between screen
 * exposures for an EngagementTracker and schedules a repeating task. The other describes one ext
 * block group read from its descriptor: owner is the ExtFileSystem, task a SegmentedBitSet that
 * readInode fills, lastTimestamp the inode bitmap block and startTime the inode table block.
 */
package fs.ext;

import app.bits.SegmentedBitSet;

import android.os.Bundle;
import android.os.SystemClock;

import app.tasks.AnalyticsService;
import app.tasks.BundleUtils;
import app.tasks.DiagnosticLog;
import app.tasks.EngagementTracker;
import app.tasks.EventLogger;
import app.tasks.Flags;
import app.tasks.LongPreference;
import app.tasks.Preferences;
import app.tasks.ScheduledTask;
import app.tasks.ScreenTracker;
import app.tasks.TaskRunnable;

import java.nio.ByteBuffer;

public final class BlockGroup {
    public final Object owner;
    public final Object task;
    public long lastTimestamp;
    public long startTime;

    /**
     * Both marks start at the same elapsed-realtime reading, so the first recordEngagement
     * measures from construction.
     */
    public BlockGroup(EngagementTracker tracker) {
        this.owner = tracker;
        AnalyticsService service = (AnalyticsService) tracker.service;
        this.task = new TaskRunnable(this, service, 0);
        // getClass() only fails fast on a null clock; the time itself comes from SystemClock.
        service.clock.getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.startTime = elapsedRealtime;
        this.lastTimestamp = elapsedRealtime;
    }

    /**
     * Must run on the tracker's worker thread once it is ready. If force is false and less than a
     * second has passed since the last record, it returns false and leaves both marks unchanged.
     */
    public boolean recordEngagement(boolean force, boolean skipEvent, long now) {
        EngagementTracker tracker = (EngagementTracker) owner;
        tracker.checkOnWorkerThread();
        tracker.checkReady();
        AnalyticsService service = (AnalyticsService) tracker.service;
        boolean enabled = service.isEnabled();
        DiagnosticLog log = service.log;
        if (enabled) {
            Preferences preferences = service.preferences;
            AnalyticsService.checkPreferences(preferences);
            LongPreference lastEngagement = preferences.lastEngagement;
            // The wall-clock time is stored in lastEngagement on every call while enabled, even
            // when the event is then dropped.
            service.clock.getClass();
            lastEngagement.set(System.currentTimeMillis());
        }
        long elapsed = now - lastTimestamp;
        if (!force && elapsed < 1000) {
            AnalyticsService.checkLog(log);
            log.verbose.log(elapsed, "Screen exposed for less than 1000 ms. Event not sent. time");
            return false;
        }
        // Example: with startTime 10000, lastTimestamp 15000 and now 17500, a sent event reports
        // 7500 ms and moves startTime to 17500. With skipEvent set it reports only the 2500 ms
        // since the last record.
        long duration = elapsed;
        if (!skipEvent) {
            duration = now - startTime;
            startTime = now;
        }
        AnalyticsService.checkLog(log);
        log.verbose.log(duration, "Recording user engagement, ms");
        Bundle bundle = new Bundle();
        bundle.putLong("_et", duration);
        boolean allowed = !service.settings.isRestricted();
        ScreenTracker screenTracker = service.screenTracker;
        AnalyticsService.checkComponent(screenTracker);
        BundleUtils.addScreenInfo(screenTracker.currentScreen(allowed), bundle, true);
        // The bundle is built either way, but the _e event is logged only when skipEvent is false.
        if (!skipEvent) {
            EventLogger eventLogger = service.eventLogger;
            AnalyticsService.checkComponent(eventLogger);
            eventLogger.logEvent("auto", "_e", bundle);
        }
        lastTimestamp = now;
        // Cancelling first leaves one pending run, delayed by the ENGAGEMENT_INTERVAL flag.
        ScheduledTask scheduledTask = (TaskRunnable) task;
        scheduledTask.cancel();
        scheduledTask.schedule((Long) Flags.ENGAGEMENT_INTERVAL.get(null));
        return true;
    }

    /**
     * Reads one descriptor from buffer's current position. The int at offset 0 is skipped; offsets
     * 4 and 8 give the inode bitmap and inode table blocks as unsigned 32-bit values.
     */
    public BlockGroup(ExtFileSystem fileSystem, ByteBuffer buffer) {
        this.owner = fileSystem;
        task = new SegmentedBitSet();
        buffer.getInt();
        long low = lastTimestamp = buffer.getInt() & 0xffffffffL;
        long low1 = startTime = buffer.getInt() & 0xffffffffL;
        // larger descriptors hold the upper 32 bits of both locations
        if (fileSystem.descriptorSize > 32) {
            // Moves to descriptor offset 32, past the 12 bytes already read; the int there is
            // skipped, like offset 0.
            buffer.position(buffer.position() + 20);
            buffer.getInt();
            lastTimestamp = low | (buffer.getInt() & 0xffffffffL) << 32;
            startTime = (buffer.getInt() & 0xffffffffL) << 32 | low1;
        }
    }
}
