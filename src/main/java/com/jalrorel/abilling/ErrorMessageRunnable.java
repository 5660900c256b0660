/*
 * Builds and shows an alert with a single Ok button for the given message.
 * SmsPurchaseManager.showErrorDialog posts it to the UI thread, where the dialog has to be
 * created.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.AlertDialog;

class ErrorMessageRunnable implements Runnable
{
	final SmsPurchaseManager manager;
	final Activity context;
	final String message;

	ErrorMessageRunnable(final SmsPurchaseManager theManager, final Activity theContext, final String theMessage)
	{
		this.manager = theManager;
		this.context = theContext;
		this.message = theMessage;
	}

	@Override
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Not cancelable, so the back key cannot close the dialog and only Ok dismisses it.
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Ok", new ErrorDismissListener(this));

		builder.create().show();
	}
}
