/*
 * Ok-button handler for the dialog built by ErrorMessageRunnable; pressing it only dismisses the
 * dialog.
 */
package com.jalrorel.abilling;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnClickListener
{
	final ErrorMessageRunnable outer;

	ErrorDismissListener(final ErrorMessageRunnable theOuter)
	{
		outer = theOuter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
