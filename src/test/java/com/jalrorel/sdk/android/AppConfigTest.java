/*
 * Starts HCApplication under TestAssetsRunner so that the test config applies, and checks the
 * listeners that config installs. The first test drives a full lifecycle through AppRun and
 * compares the events RecordingListener logged in its static list. The second test creates the
 * activity and finds the DemoListener among HCApplication's private static listeners by
 * reflection. It then plants a Demo object in that listener's appDemo holder and checks the calls
 * relayed to it. The listener and field helpers read private fields by name, so renaming
 * listeners, appDemo or demo breaks them at run time rather than at compile time.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start with the test config: HIDENAV 0, AUTOAEL naming RecordingListener, DMVER2
 * naming demo.apk.
 */
@RunWith(TestAssetsRunner.class)
public class AppConfigTest {
	@Test
	public void autoListenerGetsEveryEventAndTheGamesStartAndStop() throws Exception {
		// RecordingListener.events is static and outlives earlier tests in the same JVM, so it is
		// emptied first; otherwise their events would head the list.
		RecordingListener.events.clear();
		ActivityController<HCApplication> controller = AppRun.start();
		// Copies the current configuration so that only the orientation differs; the change must
		// reach the listener as onConfigurationChanged.
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		controller.windowFocusChanged(true);
		AppRun.end(controller);
		// The expected order puts start right after onResume and stop after onDestroy.
		assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "start", "onConfigurationChanged",
				"onWindowFocusChanged", "onPause", "onStop", "onDestroy", "stop"), RecordingListener.events);
		assertEquals("HIDENAV 0 leaves the bars", 0, controller.get().getWindow().getDecorView().getSystemUiVisibility());
	}

	/**
	 * No dex loads on the JVM, so the demo APK that DMVER2 names is logged once as not loaded; a
	 * stand-in for its application class then shows what DemoListener relays.
	 */
	@Test
	public void demoListenerCreatesTheDemoAndRelaysToIt() throws Exception {
		ShadowLog.clear();
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).create();
		// Only create has run at this point, so this single log line comes from creation; the same
		// check at the end shows that resuming and ending add no second line.
		assertEquals(1, ShadowLog.getLogsForTag("ApplicationDemo").size());
		assertEquals("demo demo.apk not loaded", ShadowLog.getLogsForTag("ApplicationDemo").get(0).msg.split(":")[0]);

		IActivityEventListener demoListener = listener(DemoListener.class);
		Demo demo = new Demo();
		// The class of appDemo is read at run time because its type is not named here; setting its
		// demo field makes the later relays reach the Demo.
		Object appDemo = field(demoListener, "appDemo", Object.class);
		Field demoField = appDemo.getClass().getDeclaredField("demo");
		demoField.setAccessible(true);
		demoField.set(appDemo, demo);

		// resume waits for the game's first tick, so the activity is running when act is called.
		AppRun.resume(controller);
		// act returns whatever Demo.act returns, which is "acted " plus the command, so 7 gives
		// "acted 7".
		assertEquals("acted 7", demoListener.act(7, new Hashtable()));
		AppRun.end(controller);
		// Demo receives no onPause or onDestroy, so only onStart, onResume, start, act, onStop and
		// stop are relayed, in that order.
		assertEquals(Arrays.asList("onStart", "onResume", "start", "act", "onStop", "stop"), demo.calls);
		assertEquals(1, ShadowLog.getLogsForTag("ApplicationDemo").size());
	}

	/**
	 * Returns the first registered listener of the given type from HCApplication's static
	 * listeners list, and fails the test with an AssertionError when there is none.
	 */
	private static IActivityEventListener listener(Class<?> type) throws Exception {
		for (Object l : field(null, "listeners", List.class)) {
			if (type.isInstance(l)) {
				return (IActivityEventListener) l;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " registered");
	}

	private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
		// A null owner means a static field of HCApplication; otherwise the field must be declared
		// on the owner's own class, so fields inherited from a superclass are not found.
		Field f = (owner == null ? HCApplication.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(owner));
	}

	/** Stands in for the demo APK's application class. */
	public static class Demo {
		/**
		 * A CopyOnWriteArrayList lets calls be added on one thread while the test thread reads the
		 * list without locking.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		public void onStart() {
			calls.add("onStart");
		}

		public void onResume() {
			calls.add("onResume");
		}

		public void start() {
			calls.add("start");
		}

		public void stop() {
			calls.add("stop");
		}

		public void onStop() {
			calls.add("onStop");
		}

		public Object act(int cmd, Hashtable params) {
			calls.add("act");
			return "acted " + cmd;
		}
	}
}
