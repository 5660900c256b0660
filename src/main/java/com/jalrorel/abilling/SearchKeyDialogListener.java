/*
 * Key listener for the retry dialog that consumes the first press of the search key, so the key
 * does not reach the dialog; other keys pass through.
 */
package com.jalrorel.abilling;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyDialogListener implements DialogInterface.OnKeyListener
{
	final SmsPurchaseManager manager;

	SearchKeyDialogListener(SmsPurchaseManager theOuter)
	{
		manager = theOuter;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		return keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0;
	}
}
