/*
 * Keeps at most one demo instance in demo, and only a successful init() sets it. Every forwarding
 * method funnels into invoke, so calls made before init() or after a failed load return null
 * without logging. A missing or throwing method is logged on each call. Nothing in this class
 * clears the instance again.
 */
package com.jalrorel.game;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Runs a demo shipped as an APK among the app's files: init() creates the application class that
 * the APK's manifest names, and the other calls go by reflection to its method of the same name.
 * A demo that cannot be loaded is logged once; its calls then do nothing.
 */
public class ApplicationDemo {
	private static final String TAG = "ApplicationDemo";
	private final Activity activity;
	private final String apkName;
	private Object demo;

	public ApplicationDemo(Activity activity, String apkName) {
		this.activity = activity;
		this.apkName = apkName;
	}

	public void init() {
		try {
			// getFileStreamPath resolves apkName inside the app's private files directory, so
			// apkName must be a bare file name without path separators.
			String apkPath = activity.getFileStreamPath(apkName).getPath();
			// Flags 0 asks only for basic package data. For a file that cannot be parsed this
			// returns null, and the following lines then throw, which the catch logs.
			PackageInfo apkInfo = activity.getPackageManager().getPackageArchiveInfo(apkPath, 0);
			// Optimised dex goes to the code cache dir. The host's class loader is the parent, so
			// classes the demo shares with the host resolve to the host's copies.
			DexClassLoader loader = new DexClassLoader(apkPath, activity.getCodeCacheDir().getPath(), null,
					getClass().getClassLoader());
			// newInstance needs a public no-argument constructor. A manifest that names no
			// application class leaves className null, and loading it fails.
			demo = loader.loadClass(apkInfo.applicationInfo.className).newInstance();
		} catch (Throwable t) {
			Log.e(TAG, "demo " + apkName + " not loaded: " + t);
		}
	}

	public void toDemoClass(String name) {
		invoke(name, new Class[0]);
	}

	public void onStart() {
		toDemoClass("onStart");
	}

	public void onStop() {
		toDemoClass("onStop");
	}

	public void start() {
		toDemoClass("start");
	}

	public void stop() {
		toDemoClass("stop");
	}

	public Object act(int cmd, Hashtable params) {
		// cmd is boxed to Integer for the varargs array, and Method.invoke unboxes it for the int
		// parameter. getMethod finds only public methods, so the demo must declare act(int,
		// Hashtable) as public.
		return invoke("act", new Class[] { int.class, Hashtable.class }, cmd, params);
	}

	private Object invoke(String name, Class[] types, Object... args) {
		if (demo == null) {
			return null;
		}
		try {
			Method m = demo.getClass().getMethod(name, types);
			// An exception thrown inside the demo arrives wrapped in InvocationTargetException and
			// is logged by the catch below.
			return m.invoke(demo, args);
		} catch (Throwable t) {
			Log.e(TAG, "demo " + name + " failed: " + t);
			return null;
		}
	}
}
