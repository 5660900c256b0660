/*
 * Tests SmsHandler.sendMessage against Robolectric's ShadowSmsManager, with a proxy SMS service
 * registered before each test. The test acts as the radio: it fires each part's sent intent with a
 * result code and idles the main looper. Meanwhile the blocking send waits on its own thread, and
 * its result is polled through an AtomicReference that stays null until the send returns.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.jalrorel.sdk.android.AppRun;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.android.RunningApp;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmsHandlerTest {
	/**
	 * 400 characters, more than one SMS holds, so every send here is split into several parts.
	 */
	private static final String LONG_MESSAGE = new String(new char[400]).replace('\0', 'm');

	@Rule
	public final RunningApp app = new RunningApp();

	@Before
	public void startRadio() {
		givePhoneARadio();
	}

	/**
	 * Gives the device an SMS service, which Robolectric lacks; ShadowSmsManager records what is
	 * sent. The service needs a binder of its own.
	 */
	public static void givePhoneARadio() {
		Binder binder = new Binder();
		// createNullProxy answers every ISms call with a default value. The wrapper below replaces
		// only asBinder, so the service manager gets a real binder for the service.
		ISms defaults = ReflectionHelpers.createNullProxy(ISms.class);
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getName().equals("asBinder") ? binder : method.invoke(defaults, args));
		// isms is the name under which SmsManager looks up its service.
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams(); // kept from an earlier test
	}

	public static ShadowSmsManager.TextMultipartParams lastMessage() {
		// Null until something has been sent since the last clear.
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	/** Stands in for the phone's radio: reports one part of the last message sent. */
	public static void reportPart(int part, int resultCode) throws Exception {
		// get(part) is the sent intent for that part, in part order. Idling afterwards lets the
		// receiver run before the caller checks results.
		lastMessage().getSentIntents().get(part).send(HCApplication.getInstance(), resultCode, null);
		AppRun.idle();
	}

	/** Runs the blocking send on its own thread; gives null while it still waits. */
	private static AtomicReference<Boolean> sendBlocking() throws Exception {
		AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		new Thread(() -> result.set(SmsHandler.sendMessage(HCApplication.getInstance(), "5554", LONG_MESSAGE))).start();
		// Returns once the message is recorded, that is, once the sender thread has handed it to
		// SmsManager and is waiting for results.
		AppRun.runUntil(() -> lastMessage() != null);
		return result;
	}

	@Test
	public void blockingSendIsTrueOnlyOnceEveryPartIsSent() throws Exception {
		AtomicReference<Boolean> result = sendBlocking();
		assertEquals("5554", lastMessage().getDestinationAddress());
		int parts = lastMessage().getParts().size();
		assertTrue(parts > 1);
		// Joining the parts gives back the whole text, so splitting loses nothing.
		assertEquals(LONG_MESSAGE, String.join("", lastMessage().getParts()));
		for (int i = 0; i < parts - 1; i++) {
			reportPart(i, Activity.RESULT_OK);
		}
		// 200 ms of looper time without the last report must leave the send still waiting.
		AppRun.runFor(200);
		assertEquals(null, result.get());
		reportPart(parts - 1, Activity.RESULT_OK);
		AppRun.runUntil(() -> result.get() != null);
		assertTrue(result.get());
	}

	@Test
	public void aFailedPartMakesItFalseAndTheListenerGetsTheResultWithItsData() throws Exception {
		AtomicReference<Boolean> result = sendBlocking();
		// One failed part is enough to make it false; the remaining parts are never reported.
		reportPart(0, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		AppRun.runUntil(() -> result.get() != null);
		assertFalse(result.get());

		List<String> reported = new CopyOnWriteArrayList<String>();
		// The overload that takes a listener returns false at once without waiting. The listener
		// later receives the success flag and the params object it was given.
		assertFalse("no result yet", SmsHandler.sendMessage(HCApplication.getInstance(), "5554", LONG_MESSAGE,
				(success, params) -> reported.add(success + " " + params), "order-7"));
		// No wait follows the loop: each reportPart idles the looper, and the listener runs there.
		for (int i = 0; i < lastMessage().getParts().size(); i++) {
			reportPart(i, Activity.RESULT_OK);
		}
		assertEquals(List.of("true order-7"), reported);
	}
}
