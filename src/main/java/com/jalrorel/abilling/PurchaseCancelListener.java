/*
 * Negative-button handler of the online-confirmation retry dialog: it dismisses the dialog and
 * reports the purchase with status 2, the same status the SMS send-failure path reports.
 */
package com.jalrorel.abilling;

import android.content.DialogInterface;

class PurchaseCancelListener implements DialogInterface.OnClickListener
{
	final SmsPurchaseManager manager;
	final SmsPurchaseManager.PurchaseInfo purchaseInfo;

	PurchaseCancelListener(SmsPurchaseManager theOuter, SmsPurchaseManager.PurchaseInfo pi)
	{
		manager = theOuter;
		purchaseInfo = pi;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		manager.purchaseEventListener.handlePurchaseEvent(
				1,
				purchaseInfo.prodId.productId,
				purchaseInfo.quantity,
				2,
				purchaseInfo.purchaseId);
	}
}
