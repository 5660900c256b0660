/*
 * Stand-in for the update service, a server these machines cannot reach. The newest published
 * version code comes from the system property update.versionCode instead of the server.
 */
package com.norvinor.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class UpdateManager {
	public static final String VERSION_CODE_PROPERTY = "update.versionCode";

	private UpdateManager() {
	}

	/**
	 * Calls back at once: a new update only when the published version code is greater than the
	 * installed app's versionCode. An unset or non-numeric property means nothing is published
	 * (-1).
	 */
	public static void checkUpdate(Context context, UpdateCallBack callBack) {
		long published;
		long installed;
		try {
			published = Long.parseLong(System.getProperty(VERSION_CODE_PROPERTY));
		} catch (NumberFormatException e) {
			published = -1;
		}
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
		} catch (Exception e) {
			throw new IllegalStateException("no package info for " + context.getPackageName(), e);
		}
		callBack.onResult(published > installed, published);
	}

	/**
	 * The dialog's one button dismisses it and calls updateListener when that is not null.
	 */
	public static void showUpdateDialog(Activity activity, long newVersionCode, DialogInterface.OnClickListener updateListener) {
		new AlertDialog.Builder(activity)
				.setTitle("Update")
				.setMessage("Version " + newVersionCode + " is available.")
				.setPositiveButton("Update", updateListener)
				.show();
	}
}
