/*
 * Tests s4eReadString's text dialog under Robolectric, with ShadowReadString catching the text
 * meant for the native side. open starts a dialog, idles so it is shown and returns its EditText.
 * assertReportedOnce idles again, expects exactly one text and a closed dialog, then empties the
 * record so the next step starts clean.
 */
package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalrorel.sdk.android.AppRun;
import com.jalrorel.sdk.android.RunningApp;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReadString.class)
public class s4eReadStringTest {
	@Rule
	public final RunningApp app = new RunningApp();
	private final s4eReadString reader = new s4eReadString();

	@Before
	public void clearNativeSide() {
		// finished is static and shared between tests, so each test starts by emptying it.
		ShadowReadString.finished.clear();
	}

	private EditText open(String text, int flags) {
		assertEquals(s4eReadString.ERR_NONE, reader.s4eReadStringUtf8Async("Name?", text, flags));
		AppRun.idle();
		assertTrue(reader.s4eReadStringIsOpened());
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private void assertReportedOnce(String text) {
		AppRun.idle();
		assertEquals(Collections.singletonList(text), ShadowReadString.finished);
		assertFalse(reader.s4eReadStringIsOpened());
		ShadowReadString.finished.clear();
	}

	@Test
	public void okBackAndDoneEachHandTheTextOnce() {
		EditText field = open("", 0);
		field.setText("typed");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertReportedOnce("typed");

		open("kept", 0);
		// Cancelling hands on the text the field holds, here the initial text.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertReportedOnce("kept");

		field = open("", 0);
		field.setText("done");
		// The keyboard's done action closes the dialog just as OK does.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertReportedOnce("done");
	}

	@Test
	public void flagsGiveTheFieldType() {
		int text = InputType.TYPE_CLASS_TEXT;
		// Where flag bits combine, one wins: 3 gives a password field over email, 6 gives email
		// over URI, and the 8 inside 15 gives a number field over all the others.
		int[][] cases = { { 0, text }, { 1, text | InputType.TYPE_TEXT_VARIATION_PASSWORD },
				{ 3, text | InputType.TYPE_TEXT_VARIATION_PASSWORD }, { 2, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS },
				{ 6, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }, { 4, text | InputType.TYPE_TEXT_VARIATION_URI },
				{ 8, InputType.TYPE_CLASS_NUMBER }, { 15, InputType.TYPE_CLASS_NUMBER } };
		for (int[] c : cases) {
			assertEquals("flags " + c[0], c[1], open("", c[0]).getInputType());
			// Each dialog is closed and the looper idled before the next open, which would
			// otherwise be refused with ERR_ALREADY.
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			AppRun.idle();
		}
	}

	@Test
	public void nullArgumentsAndASecondDialogAreRefused() {
		// A null title or null initial text is refused before any dialog opens.
		assertEquals(s4eReadString.ERR_PARAM, reader.s4eReadStringUtf8Async(null, "", 0));
		assertEquals(s4eReadString.ERR_PARAM, reader.s4eReadStringUtf8Async("Name?", null, 0));
		open("", 0);
		assertEquals(s4eReadString.ERR_ALREADY, reader.s4eReadStringUtf8Async("Again?", "", 0));
		AppRun.idle();
		// Refused calls hand nothing to the native side, and the dialog that is still open has
		// reported nothing either.
		assertTrue(ShadowReadString.finished.isEmpty());
	}
}
