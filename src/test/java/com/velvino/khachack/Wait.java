package com.velvino.khachack;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Shadows;

/**
 * Runs the main looper, its clock advancing with the time waited, until the condition holds
 * (requests finish on their own threads).
 */
public class Wait {

	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
