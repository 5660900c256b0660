/*
 * Runs HCApplication with the shipped assets and checks its start. The activity registers itself
 * as both HCApplication's and Game's instance, missing integrations only print errors, and the
 * system bars are hidden on every resume and whenever window focus is regained. A second test
 * sends install-referrer broadcasts and reads the stored value back through a new CommonReceiver.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start with the shipped config. */
@RunWith(RobolectricTestRunner.class)
public class HCApplicationTest {
	/**
	 * These are the six flags of an immersive full-screen decor view; the assertions compare the
	 * whole visibility value, so a single extra or missing flag fails them.
	 */
	private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	@Test
	public void startHidesSystemBarsAndOnlyLogsMissingIntegrations() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer only while the app starts, and the finally block
		// restores it even if start fails; the buffer is then searched for the printed integration
		// errors.
		System.setOut(new PrintStream(printed, true));
		ActivityController<HCApplication> controller;
		try {
			controller = AppRun.start();
		} finally {
			System.setOut(out);
		}
		HCApplication activity = controller.get();
		assertSame(activity, HCApplication.getInstance());
		assertSame(activity, Game.getActivity());
		assertTrue(printed.toString().contains("s3eGooglePlayServices error"));
		assertTrue(printed.toString().contains("s3eFacebook error"));
		assertFalse(activity.isFinishing());

		View decor = activity.getWindow().getDecorView();
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		// Visibility is zeroed before each event so that only the event itself can set the flags
		// again; losing focus must leave them at zero.
		decor.setSystemUiVisibility(0);
		controller.pause().resume();
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		controller.windowFocusChanged(false);
		assertEquals(0, decor.getSystemUiVisibility());
		controller.windowFocusChanged(true);
		assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility());
		AppRun.end(controller);
	}

	@Test
	public void installReferrerBroadcastIsStoredAndReadBack() {
		Robolectric.buildActivity(HCApplication.class).create();
		CommonReceiver receiver = new CommonReceiver();
		// Nothing has been stored yet, so a new receiver returns null; reading the stored value
		// back later through this same new instance shows the value is kept outside any one
		// receiver.
		assertNull(receiver.getReferrer());

		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
		RuntimeEnvironment.getApplication().sendBroadcast(referrer);
		// sendBroadcast only queues the delivery, so the main looper is idled to run the receiver
		// before the value is read.
		AppRun.idle();
		assertEquals("utm_source=test", receiver.getReferrer());

		// A broadcast without the referrer extra leaves the stored value unchanged rather than
		// clearing it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		AppRun.idle();
		assertEquals("utm_source=test", receiver.getReferrer());
	}
}
