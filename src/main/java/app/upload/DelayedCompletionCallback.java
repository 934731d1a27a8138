/*
 * Completes a task once the transport has scheduled a report: a scheduling error fails the task,
 * and otherwise the task receives the report. When waitForUpload is set, onSchedule first starts a
 * thread running TaskRunnable with the limiter and a latch. It then blocks the calling thread for
 * at most two seconds on that latch before completing.
 */
package app.upload;

import compat.TaskRunnable;

import reports.ExecutorHolder;
import reports.Report;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.android.datatransport.TransportScheduleCallback;

public final class DelayedCompletionCallback implements TransportScheduleCallback
{
	public final RateLimiter limiter;
	public final TaskCompletionSource completer;
	public final boolean waitForUpload;
	public final Report report;
	
	public DelayedCompletionCallback(RateLimiter limiter, TaskCompletionSource completer, boolean waitForUpload, Report report) {
		this.limiter = limiter;
		this.completer = completer;
		this.waitForUpload = waitForUpload;
		this.report = report;
	}
	
	@Override
	public final void onSchedule(Exception exception)
	{
		if (exception != null) {
			completer.setException(exception);
			return;
		}
		if (waitForUpload) {
			CountDownLatch startupLock = new CountDownLatch(1);
			new Thread(new TaskRunnable(limiter, 14, startupLock)).start();
			boolean interrupted = false;
			
			// Wait up to two seconds for the latch, resuming after interrupts
			long timeout = 2;
			TimeUnit unit = TimeUnit.SECONDS;
			ExecutorService executorService = ExecutorHolder.executor;
			timeout = unit.toNanos(timeout);
			final long end = System.nanoTime() + timeout;
			try {
				while (true) {
					try {
						startupLock.await(timeout, TimeUnit.NANOSECONDS);
						break;
					} catch (InterruptedException ex) {
						// An interrupt does not end the wait: the time left until the fixed
						// deadline is recomputed and await is retried. Once the deadline has
						// passed, the timeout is non-positive and await returns at once.
						timeout = end - System.nanoTime();
						interrupted = true;
					}
				}
			} finally {
				// Restores the interrupt status that the retries swallowed, so the caller still
				// sees it.
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
		completer.setResult(report);
	}
}
