/*
 * Records the current Screen at once and swaps the activity's content view later on the UI thread,
 * so it can be called from the game's thread.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Shows a game's current screen as its activity's content.
 */
public final class ScreenManager {
	private final Activity activity;
	/**
	 * volatile, because setCurrent may run on the game's thread while other threads read
	 * getCurrent.
	 */
	private volatile Screen current;

	/**
	 * Package-private: games get their ScreenManager from AppBase through forApp.
	 */
	ScreenManager(Activity activity) {
		this.activity = activity;
	}

	public static ScreenManager forApp(AppBase app) {
		return app.screens;
	}

	public Screen getCurrent() {
		return current;
	}

	/**
	 * getCurrent() gives the new screen at once; the content changes on the UI thread. Null
	 * clears it.
	 */
	public void setCurrent(final Screen screen) {
		current = screen;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
				// Removing first also lets the same screen be set again, since addView rejects a
				// view that already has a parent.
				content.removeAllViews();
				if (screen != null) {
					content.addView(screen);
				}
			}
		});
	}
}
