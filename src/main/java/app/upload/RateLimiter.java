/*
 * Sends crash reports through a transport and tracks a saturation level for its bounded queue. The
 * constructor sizes an ArrayBlockingQueue from the configured capacity and backs a single-thread
 * executor with it. enqueueReport schedules each report as an urgent event whose
 * DelayedCompletionCallback completes the caller's task. Reports enqueued within two seconds of
 * construction also make that callback wait on a latch before completing.
 */
package app.upload;

import com.google.android.datatransport.Transport;

import reports.Parser;
import reports.Report;

import model.ReportPayload;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

import config.QueueSettings;

import com.google.android.datatransport.Event;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RateLimiter
{
	public final double capacity;
	public final double refillRate;
	public final long refillIntervalMillis;
	
	public final Transport transport;
	public final Parser eventSink;
	
	public final long createdAtMillis;
	public final int queueCapacity;
	public final ArrayBlockingQueue queue;
	public final ThreadPoolExecutor executor;
	public int currentLevel;
	public long lastUpdateMillis;
	
	public RateLimiter(Transport transport, QueueSettings settings, Parser eventSink) {
		double capacity = settings.capacity;
		double refillRate = settings.refillRate;
		// The setting is in seconds; e.g. 60 becomes 60000 ms, the step length that refillCapacity
		// divides elapsed time by.
		long refillIntervalMillis = settings.refillInterval * 1000L;
		this.capacity = capacity;
		this.refillRate = refillRate;
		this.refillIntervalMillis = refillIntervalMillis;
		
		this.transport = transport;
		this.eventSink = eventSink;
		
		this.createdAtMillis = SystemClock.elapsedRealtime();
		// Truncates a fractional capacity, e.g. 10.7 gives a queue of 10.
		this.queueCapacity = (int) this.capacity;
		this.queue = new ArrayBlockingQueue(this.queueCapacity);
		this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
		
		currentLevel = 0;
		lastUpdateMillis = 0L;
	}
	
	// Raises the level while the queue is full and lowers it otherwise, one step per elapsed interval
	public final int refillCapacity()
	{
		// On the first call the clock starts now, so that call sees zero elapsed intervals.
		if (lastUpdateMillis == 0L) {
			lastUpdateMillis = System.currentTimeMillis();
		}
		// Counts whole intervals only: with 60000 ms steps, 150000 ms elapsed gives 2. The level
		// stays clamped to 0–100.
		int consumedBudget = (int)((System.currentTimeMillis() - lastUpdateMillis) / refillIntervalMillis);
		int newLevel;
		if (queue.size() == queueCapacity) {
			newLevel = Math.min(100, currentLevel + consumedBudget);
		} else {
			newLevel = Math.max(0, currentLevel - consumedBudget);
		}
		// The timestamp moves only when the level changes, so a partial interval keeps
		// accumulating across calls until a full step is reached.
		if (currentLevel != newLevel) {
			currentLevel = newLevel;
			lastUpdateMillis = System.currentTimeMillis();
		}
		return newLevel;
	}
	
	public final void enqueueReport(Report report, TaskCompletionSource completer) {
		Log.isLoggable("FirebaseCrashlytics", 3);
		// True only within 2000 ms of construction; it becomes the callback's waitForUpload.
		final boolean validState = SystemClock.elapsedRealtime() - createdAtMillis < 2000L;
		ReportPayload apiKey = report.payload;
		Event targetId = Event.ofUrgent(apiKey);
		DelayedCompletionCallback callback = new DelayedCompletionCallback(this, completer, validState, report);
		transport.schedule(targetId, callback);
	}
}
