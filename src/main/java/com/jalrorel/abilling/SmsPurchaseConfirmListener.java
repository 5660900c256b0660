/*
 * Button handler for the SMS purchase dialog that reports status 2 for the product and quantity of
 * the runnable it was built with, using the current time in milliseconds as the purchase id.
 */
package com.jalrorel.abilling;

import android.content.DialogInterface;

import java.util.GregorianCalendar;

class SmsPurchaseConfirmListener implements DialogInterface.OnClickListener
{
	final SmsPurchaseDialogRunnable outer;

	SmsPurchaseConfirmListener(SmsPurchaseDialogRunnable theOuter)
	{
		outer = theOuter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		outer.manager.purchaseEventListener.handlePurchaseEvent(
				1,
				outer.smsProdId.productId,
				outer.quantity,
				2,
				Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
		dialog.dismiss();
	}
}
