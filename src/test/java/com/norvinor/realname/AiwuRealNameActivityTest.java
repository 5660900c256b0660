/*
 * Checks that clicking the real-name activity's first content view shows an update dialog only
 * when the published version code exceeds the installed versionCode of 1. The published code is
 * set through UpdateManager's system property. Each click starts a fresh activity after resetting
 * ShadowAlertDialog, so a null latest dialog means that click showed none.
 */
package com.norvinor.realname;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.norvinor.update.UpdateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AiwuRealNameActivityTest {
	@After
	public void clearPublishedVersion() {
		// The property is JVM-wide, so it is cleared after each test; otherwise a later test would
		// see a published version.
		System.clearProperty(UpdateManager.VERSION_CODE_PROPERTY);
	}

	/** The installed versionCode is 1. */
	private static AlertDialog clickWithPublished(String versionCode) {
		// A null argument leaves the property as it is, so a caller that means "unset" must clear
		// it first, as the test does before the last call.
		if (versionCode != null) {
			System.setProperty(UpdateManager.VERSION_CODE_PROPERTY, versionCode);
		}
		ShadowAlertDialog.reset();
		AiwuRealNameActivity activity = Robolectric.setupActivity(AiwuRealNameActivity.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0).performClick());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theButtonShowsTheUpdateDialogOnlyForANewerVersion() {
		AlertDialog dialog = clickWithPublished("2");
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("2"));
		// Pressing the dialog's positive button and then running the looper must dismiss the
		// dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		assertNull(clickWithPublished("1"));
		assertNull(clickWithPublished("0"));
		// Equal and lower codes show no dialog, and "soon" does not parse, so the update check
		// treats it as nothing published and no dialog appears.
		assertNull(clickWithPublished("soon"));
		System.clearProperty(UpdateManager.VERSION_CODE_PROPERTY);
		assertNull(clickWithPublished(null));
	}
}
