package com.velteno.liboffers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import android.os.Looper;

/** Runs the main looper, as the app's main thread would, its clock kept in step with real time. */
public final class Looping {

	private Looping() {
	}

	public static void until(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked before each step, so one already true returns at once; the
		// limit is 10 s of real time.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			step();
		}
	}

	/** Lets background work and the main looper run for a while. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	private static void step() throws InterruptedException {
		// The looper's clock moves 10 ms and its due messages run; the 10 ms sleep keeps real time
		// and background threads in step with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(10);
	}
}
