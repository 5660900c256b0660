/*
 * Forwards activity lifecycle events and the start, stop and act commands to an ApplicationDemo
 * built for the given demo APK name. The ApplicationDemo exists only after onCreate, so every
 * delegating method needs onCreate to have run first.
 */
package com.jalrorel.sdk.android;

import android.content.res.Configuration;
import android.os.Bundle;

import com.jalrorel.game.ApplicationDemo;

import java.util.Hashtable;

class DemoListener extends AbstractActivityEventListener {
	private ApplicationDemo appDemo;
	private final String demoApkName;
	
	public DemoListener(String apkName) {
		super();
		this.demoApkName = apkName;
	}

	@Override
	public Object act(final int cmd, final Hashtable params) {
		return appDemo.act(cmd, params);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate runs, using the application instance.
		appDemo = new ApplicationDemo(HCApplication.getInstance(), demoApkName);
		appDemo.init();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		appDemo.toDemoClass("onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		appDemo.onStart();
	}

	@Override
	public void onStop() {
		// Unlike in onStart, the demo is stopped before the base class handles the event.
		appDemo.onStop();
		super.onStop();
	}
	
	@Override
	public void start() {
		appDemo.start();
	}

	@Override
	public void stop() {
		appDemo.stop();
	}

}
