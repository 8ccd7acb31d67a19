package com.aldevex.chat;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import events.EventBus;
import events.SyncRequestEvent;

public class SyncScheduler implements Runnable {

	private static final String TAG = SyncScheduler.class.getSimpleName();

	private static SyncScheduler instance;

	private int retryCount = 0;

	private ScheduledExecutorService executor;
	private Future<?> scheduledFuture;

	public static SyncScheduler getInstance() {
		if (instance == null) {
			instance = new SyncScheduler();
		}
		return instance;
	}

	private SyncScheduler() { }

	private void postSyncEvent(boolean quietly) {
		EventBus.post(new SyncRequestEvent(false, true, quietly));
	}

	/**
	 * A new executor is made when the old one was shut down by stop(), so start() works again
	 * after stop(). Runs repeat 30 seconds after each run ends; a schedule made earlier is
	 * cancelled, so only one runs.
	 */
	private void schedule(int initialDelaySeconds) {
		if (executor == null || executor.isShutdown()) {
			executor = new ScheduledThreadPoolExecutor(1);
		}
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		scheduledFuture = executor.scheduleWithFixedDelay(this,
				initialDelaySeconds, 30,
				TimeUnit.SECONDS);
	}

	/**
	 * Posts one sync event right away, quiet as asked, independent of the periodic schedule.
	 */
	public void requestSync(boolean quietly) {
		postSyncEvent(quietly);
	}

	public void start() {
		schedule(30);
	}

	public void stop() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	@Override
	public void run() {
		// Posts only while a schedule exists and has not been cancelled.
		if (scheduledFuture == null || scheduledFuture.isCancelled()) {
			return;
		}

		postSyncEvent(true);
	}
}
