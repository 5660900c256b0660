/*
 * HCApplication calls each method on every registered listener in registration order. start
 * follows the game's startGame on the first resume, and stop comes on the UI thread just before
 * the activity finishes because the game ended.
 */
package com.jalrorel.sdk.android;

import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Hashtable;

/**
 * Receives the activity's events from HCApplication, and start() and stop() when the game starts
 * and finishes.
 */
public interface IActivityEventListener {
	Object act(int cmd, Hashtable params);

	void onConfigurationChanged(Configuration newConfig);

	void onCreate(Bundle savedInstanceState);

	void onDestroy();

	void onPause();

	void onResume();

	void onStart();

	void onStop();

	void onWindowFocusChanged(boolean hasFocus);

	void start();

	void stop();
}
