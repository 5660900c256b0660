/*
 * A JUnit rule that gives each test one running HCApplication. before starts the app through
 * AppRun and exposes its controller; after ends it unless isFinishing shows the test already did.
 */
package com.jalrorel.sdk.android;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

/** Starts the app before each test and ends it after, unless the test ended it. */
public class RunningApp extends ExternalResource {
	public ActivityController<HCApplication> controller;

	@Override
	protected void before() throws Throwable {
		controller = AppRun.start();
	}

	@Override
	protected void after() {
		try {
			if (!controller.get().isFinishing()) {
				AppRun.end(controller);
			}
		} catch (InterruptedException e) {
			// after cannot throw checked exceptions, so an interrupted wait is rethrown as an
			// AssertionError.
			throw new AssertionError(e);
		}
	}
}
