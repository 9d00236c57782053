package com.dorretra.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Base of the app's tests: the backend replacement runs in-process, AsyncTasks on counted threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final AtomicInteger RUNNING = new AtomicInteger();

	@Before
	public void startBackend() throws Exception {
		backend.Server.start();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			RUNNING.incrementAndGet();
			POOL.execute(() -> {
				try {
					command.run();
				} finally {
					RUNNING.decrementAndGet();
				}
			});
		});
	}

	/** Runs the main looper until no background task is left and nothing is due on it. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("background work did not finish");
	}
}
