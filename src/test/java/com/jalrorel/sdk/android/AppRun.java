/*
 * Drives HCApplication through its lifecycle with Robolectric's ActivityController, then pumps the
 * main looper in 10 ms slices until the game's thread shows progress. start and resume return once
 * GameStateS0.ticks is positive, and end returns once the activity is finishing. All waiting goes
 * through runUntil, which fails the test after five seconds.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts HCApplication as Android does and runs the main looper while the game's thread works.
 */
public final class AppRun {
	private AppRun() {
	}

	public static ActivityController<HCApplication> start() throws InterruptedException {
		return resume(Robolectric.buildActivity(HCApplication.class).create());
	}

	/**
	 * Resumes a created HCApplication and waits for the game's first frame: a game destroyed
	 * before its thread has seen it running would wait for ever.
	 */
	public static ActivityController<HCApplication> resume(ActivityController<HCApplication> created)
			throws InterruptedException {
		GameStateS0.ticks = 0; // left by an earlier game until the new one's init
		created.start().postCreate(null).resume().visible();
		runUntil(() -> GameStateS0.ticks > 0);
		return created;
	}

	/** Ends the activity and waits until the game's loop has finished it. */
	public static void end(ActivityController<HCApplication> controller) throws InterruptedException {
		controller.pause().stop().destroy();
		HCApplication activity = controller.get();
		runUntil(activity::isFinishing);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void runFor(long millis) throws InterruptedException {
		// Each pass advances the looper clock by 10 ms and also sleeps 10 ms of wall time, so
		// posted tasks run and the game's thread gets real time; 2000 ms gives at most about 100
		// passes.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until done holds, for five seconds at most. */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		// The deadline is checked before each slice, so a condition that already holds returns
		// without running the looper at all.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			runFor(10);
		}
	}
}
