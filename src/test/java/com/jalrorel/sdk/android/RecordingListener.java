/*
 * Logs the name of each lifecycle and game event it receives into one static list, in arrival
 * order, which AppConfigTest clears and compares. The app creates the instance from the config's
 * AUTOAEL entry, so the test never holds it and reads the static list instead.
 */
package com.jalrorel.sdk.android;

import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listener that the test config names in AUTOAEL: records the events it gets.
 */
public class RecordingListener extends AbstractActivityEventListener {
	/**
	 * A CopyOnWriteArrayList lets the test thread read the list while events are being added.
	 */
	static final List<String> events = new CopyOnWriteArrayList<String>();

	public void onConfigurationChanged(Configuration newConfig) {
		events.add("onConfigurationChanged");
	}

	public void onCreate(Bundle savedInstanceState) {
		events.add("onCreate");
	}

	public void onDestroy() {
		events.add("onDestroy");
	}

	public void onPause() {
		events.add("onPause");
	}

	public void onResume() {
		events.add("onResume");
	}

	public void onStart() {
		events.add("onStart");
	}

	public void onStop() {
		events.add("onStop");
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		events.add("onWindowFocusChanged");
	}

	public void start() {
		events.add("start");
	}

	public void stop() {
		events.add("stop");
	}
}
