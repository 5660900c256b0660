/*
 * Sends a text message through SmsManager and tracks the result with a one-shot broadcast
 * receiver. sendSms registers a fresh handler under a unique action, splits the message into parts
 * and attaches the same sent PendingIntent to every part. onReceive counts successful parts down,
 * settles on OK once all have arrived or on FAIL at the first error, then unregisters itself and
 * notifies any listener. The three-argument sendMessage blocks by polling the status, while the
 * listener variant returns at once.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.jalrorel.hcsdk.Game;

import java.util.ArrayList;
import java.util.UUID;

public class SmsHandler extends BroadcastReceiver {

	public static final boolean SMS_ENABLED = true;

	public static final boolean isSupported() {
		return SMS_ENABLED;
	}

	private static String ACTION_SENT = "SMS_SENT";
	private static final int STATUS_WAIT = 0;
	private static final int STATUS_OK = 1;
	private static final int STATUS_FAIL = 2;

	/**
	 * Volatile because onReceive writes these on the main thread while sendMessage polls them from
	 * another thread.
	 */
	private volatile OnMessageSendResultListener resultListener = null;
	private volatile int parts2send = 0;
	private volatile int status = STATUS_WAIT;
	private volatile Object metadata = null;

	private SmsHandler() {
	}

	public static boolean sendMessage(Context context, String phone, String msg) {

		boolean res = false;
		try {
			SmsHandler smsResultHandler = sendSms(context, phone, msg);
			// Polls every 40 ms with no timeout, and receiver callbacks arrive on the main thread,
			// so this must not run there.
			while (smsResultHandler.status == STATUS_WAIT) {
				SystemClock.sleep(40);
			}
			// the receiver unregisters itself in onReceive
			res = smsResultHandler.status == STATUS_OK;
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}
		return res;
	}

	public static boolean sendMessage(Context context, String phone, String msg, OnMessageSendResultListener listener, Object userData) {

		boolean res = false;
		try {
			SmsHandler smsResultHandler = sendSms(context, phone, msg);
			smsResultHandler.setMetadata(userData);
			smsResultHandler.setMessageSendResultListener(listener);
			res = smsResultHandler.status == STATUS_OK;
		} catch (Exception ex) {
			ex.printStackTrace();
			res = false;
		}
		return res;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (this) {
			Log.e(getClass().getName(), "onReceive 0"); // for debug purpose only
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// With three parts the count goes 2, 1, 0, and the third success sets OK. Any
				// other result code sets FAIL at once, even if earlier parts succeeded.
				parts2send--;
				if (parts2send <= 0) {
					status = STATUS_OK;
				}
				break;
			default:
				status = STATUS_FAIL;
				break;
			}

			Log.e(getClass().getName(), "onReceive 0");

			// Unregistering once settled means no later broadcast for this action reaches this
			// handler.
			if (status != STATUS_WAIT) {
				context.unregisterReceiver(this);
				if (resultListener != null) {
					Log.e(getClass().getName(), "onReceive 0");
					resultListener.onMessageSendResult(status == STATUS_OK, metadata);
				}
			}
		}
	}

	private static SmsHandler sendSms(Context context, String phone, String msg) {

		SmsHandler smsResultHandler = new SmsHandler();
		// The random suffix gives each send its own action, so concurrent sends never see each
		// other's results.
		String action = ACTION_SENT + "." + UUID.randomUUID().toString();
		context.registerReceiver(smsResultHandler, new IntentFilter(action));
		Intent sentIntent = new Intent(action);
		// Restricting the intent to this package keeps the broadcast inside the app.
		sentIntent.setPackage(context.getPackageName());
		PendingIntent sentPI = PendingIntent.getBroadcast(Game.getActivity(), 0, sentIntent, 0);
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(msg);
		smsResultHandler.parts2send = parts.size();
		ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
		// Passing one intent per part makes onReceive fire once for each part, which the countdown
		// depends on.
		for (int i = 0; i < smsResultHandler.parts2send; ++i) {
			intents.add(sentPI);
		}
		sms.sendMultipartTextMessage(phone, null, parts, intents, null);
		return smsResultHandler;

	}

	public interface OnMessageSendResultListener {
		public void onMessageSendResult(boolean success, Object metadata);
	}

	private void setMessageSendResultListener(OnMessageSendResultListener listener) {
		this.resultListener = listener;
	}

	private void setMetadata(Object object) {
		this.metadata = object;
	}
}
