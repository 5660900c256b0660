/*
 * Every lifecycle method returns at once, so HCApplication can hand any event to a subclass that
 * did not override it. act answers null for every command, which callers receive as no result.
 */
package com.jalrorel.sdk.android;

import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Hashtable;

/**
 * Ignores every event; listeners override the ones they need.
 */
public abstract class AbstractActivityEventListener implements IActivityEventListener {
	@Override
	public Object act(int cmd, Hashtable params) {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
