/*
 * A Robolectric runner that swaps the resource APK it loads for the one built from the test
 * assets. It copies the build system's properties and points android_resource_apk at the
 * test_resource_apk value, and inherits everything else.
 */
package com.jalrorel.sdk.android;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the app built with src/test/assets instead of src/main/assets: another config
 * and the parsing samples.
 */
public class TestAssetsRunner extends RobolectricTestRunner {
	public TestAssetsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		properties.putAll(super.getBuildSystemApiProperties());
		// If the build gives no test_resource_apk, setProperty throws NullPointerException,
		// because Properties rejects null values.
		properties.setProperty("android_resource_apk", properties.getProperty("test_resource_apk"));
		return properties;
	}
}
