package com.aldevex.chat;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import events.EventBus;
import events.SyncRequestEvent;

@RunWith(RobolectricTestRunner.class)
public class SyncSchedulerTest {

	/** Runs the scheduler's 30-second timings as 30 milliseconds. */
	static class FastExecutor extends ScheduledThreadPoolExecutor {
		FastExecutor() {
			super(1);
		}

		@Override
		public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
			return super.scheduleWithFixedDelay(command, initialDelay, delay, TimeUnit.MILLISECONDS);
		}
	}

	private final List<SyncRequestEvent> events = new CopyOnWriteArrayList<>();

	public void onEvent(SyncRequestEvent event) {
		events.add(event);
	}

	@After
	public void tearDown() {
		SyncScheduler.getInstance().stop();
		EventBus.unregister(this);
	}

	@Test
	public void postsAfterTheDelayAndAfterEachRunUntilStopped() throws Exception {
		EventBus.register(this);
		SyncScheduler scheduler = SyncScheduler.getInstance();
		Field executor = SyncScheduler.class.getDeclaredField("executor");
		executor.setAccessible(true);
		executor.set(scheduler, new FastExecutor());

		scheduler.start();
		assertTrue(events.isEmpty());
		Thread.sleep(200);
		scheduler.stop();
		int posted = events.size();
		assertTrue("posted " + posted, posted >= 2);
		assertTrue(events.get(0).getQuietly());
		Thread.sleep(100);
		assertEquals(posted, events.size());

		scheduler.requestSync(false);
		assertEquals(posted + 1, events.size());
		assertFalse(events.get(posted).getQuietly());
	}
}
