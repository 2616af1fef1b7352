/*
 * Keeps at most one delayed finish of the activity scheduled on a daemon thread. onActivity
 * cancels the pending finish and schedules a fresh five-minute one, and the constructor starts the
 * first. shutdown cancels the pending finish and stops the executor.
 */
package com.car.control.qrcode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scan screen after five minutes without a scan, so the camera does not run on for
 * nothing. Each onActivity restarts the count.
 */
public final class InactivityTimer {
	private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

	private final Activity activity;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "qrcode inactivity");
			t.setDaemon(true);
			return t;
		}
	});
	private ScheduledFuture<?> pending;

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	public void onActivity() {
		cancel();
		// A shut-down executor rejects new tasks with RejectedExecutionException, so after
		// shutdown onActivity only cancels and schedules nothing.
		if (!timer.isShutdown()) {
			pending = timer.schedule(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			}, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
		}
	}

	private void cancel() {
		if (pending != null) {
			pending.cancel(true);
			pending = null;
		}
	}

	public void shutdown() {
		cancel();
		timer.shutdown();
	}
}
