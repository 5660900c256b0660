/*
 * Drives the device-info, text-input, SMS and purchase-queue classes inside a Robolectric app and
 * prints their results instead of asserting them. Each method starts the app through AppRun,
 * stages the emulated environment (disk stats, a proxy SMS service, typed dialog input) and closes
 * with AppRun.end. Calls whose effects are posted to the main looper are followed by AppRun.idle
 * or runUntil, so those effects exist before the next step reads them.
 */
package com.jalrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.EditText;

import com.jalrorel.abilling.AmazonAppstoreQueue;
import com.jalrorel.abilling.SmsHandler;
import com.jalrorel.abilling.SmsHandlerTest;
import com.jalrorel.sdk.android.AppRun;
import com.jalrorel.sdk.android.HCApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The README's example: from the app's start it does the engine's native side's part and prints
 * what comes back. Not one of the tests: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReadString.class)
public class NativeSideExample {
	private static void print(String what, Object value) {
		System.out.println(what + ": " + value);
	}

	/** Robolectric's storage reports no space: give it this machine's disk. */
	private static void useThisMachinesDisk(File dir) {
		File disk = new File(".").getAbsoluteFile();
		// Counts are whole blocks, so 40 × BLOCK_SIZE free bytes registers as 40 free blocks. The
		// order is total, free, then available, and s4eDeviceGetFreeSpace reports the available
		// count, as s4eDeviceInfoTest shows.
		ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
	}

	@Test
	public void deviceInfoAndTextInput() throws Exception {
		ActivityController<HCApplication> app = AppRun.start();
		// Registered after the app starts and before any free-space call, for both the internal
		// and the external directory.
		useThisMachinesDisk(Environment.getDataDirectory());
		useThisMachinesDisk(Environment.getExternalStorageDirectory());
		s4eDeviceInfo info = new s4eDeviceInfo();
		print("device ID", info.s4eDeviceGetID());
		print("internal free space", info.s4eDeviceGetFreeSpace(false));
		print("external free space", info.s4eDeviceGetFreeSpace(true));
		print("real screen size", info.s4eDeviceGetRealWidth() + "x" + info.s4eDeviceGetRealHeight());
		print("network", info.s4eDeviceGetNetworkConnectionInfo());
		print("internet", info.s4eDeviceCheckInternetConnection());
		print("package", info.s4eDeviceGetPackageName());
		print("SIM operator", info.s4eDeviceGetSMSC());
		print("SD card", info.s4eDeviceGetSdCardPath());
		print("external files", info.s4eDeviceExternalFilesDir());
		print("system id", info.s4eDeviceGetSysId());
		// The manifest lookup is private, so it is reached by reflection with setAccessible.
		Method metaData = s4eDeviceInfo.class.getDeclaredMethod("s4eDeviceGetManifestParamater", String.class);
		metaData.setAccessible(true);
		print("meta-data hcsdk.store", metaData.invoke(info, "hcsdk.store"));
		print("CRC", info.s4eDeviceGetCRC());

		s4eReadString reader = new s4eReadString();
		// Prints the code the call returns; the dialog is read only after AppRun.idle has run the
		// looper.
		print("open dialog", reader.s4eReadStringUtf8Async("Your name?", "", 0));
		AppRun.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Ada");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// Prints the whole static list ShadowReadString collected. This class never clears it, so
		// texts from earlier tests in the same run stay in it.
		print("text at the native side", ShadowReadString.finished);
		AppRun.end(app);
	}

	@Test
	public void smsAndPurchaseQueue() throws Exception {
		ActivityController<HCApplication> app = AppRun.start();
		SmsHandlerTest.givePhoneARadio();
		// 300 'x' characters, more than one SMS holds, so the message goes out in several parts.
		String text = new String(new char[300]).replace('\0', 'x');
		AtomicReference<Boolean> sent = new AtomicReference<Boolean>();
		// sendMessage blocks until its parts are reported, so it runs on its own thread while this
		// one reports the parts.
		new Thread(() -> sent.set(SmsHandler.sendMessage(app.get(), "5554", text))).start();
		AppRun.runUntil(() -> SmsHandlerTest.lastMessage() != null);
		int parts = SmsHandlerTest.lastMessage().getParts().size();
		// Each part's sent intent is fired with RESULT_OK, the way the radio would confirm it.
		for (int i = 0; i < parts; i++) {
			SmsHandlerTest.reportPart(i, Activity.RESULT_OK);
		}
		AppRun.runUntil(() -> sent.get() != null);
		print("SMS of " + text.length() + " characters in " + parts + " parts sent", sent.get());

		AmazonAppstoreQueue queue = new AmazonAppstoreQueue();
		queue.init("player-1");
		queue.addProduct("request-1", 0, 1);
		queue.addProduct("request-2", 0, 2);
		// A fresh queue for the same user, as after a restart: setting its callback hands over the
		// two saved products, which are printed.
		AmazonAppstoreQueue afterRestart = new AmazonAppstoreQueue();
		afterRestart.init("player-1");
		afterRestart.setCallback((requestId, resultCode, purchaseReqState) -> print("delivered",
				requestId + " result " + resultCode + " state " + purchaseReqState));
		AppRun.end(app);
	}
}
