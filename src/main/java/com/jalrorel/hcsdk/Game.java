/*
 * Returns the activity that HCApplication stored in its onCreate, and null before any onCreate has
 * run.
 */
package com.jalrorel.hcsdk;

import com.jalrorel.sdk.android.HCApplication;

/**
 * Access to the running game's activity.
 */
public final class Game {
	private Game() {
	}

	public static HCApplication getActivity() {
		return HCApplication.getInstance();
	}
}
