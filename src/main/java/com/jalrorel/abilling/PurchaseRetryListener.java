/*
 * Positive-button handler of the retry dialog: it dismisses the dialog and calls onlineConfirm
 * again for the same purchase, which starts a fresh round of three server attempts.
 */
package com.jalrorel.abilling;

import android.content.DialogInterface;

class PurchaseRetryListener implements DialogInterface.OnClickListener
{
	final SmsPurchaseManager manager;
	final SmsPurchaseManager.PurchaseInfo purchaseInfo;

	PurchaseRetryListener(final SmsPurchaseManager theOuter, final SmsPurchaseManager.PurchaseInfo pi)
	{
		manager = theOuter;
		purchaseInfo = pi;
	}

	@Override
	public void onClick(DialogInterface dialog, final int which)
	{
		dialog.dismiss();
		manager.onlineConfirm(purchaseInfo);
	}
}
