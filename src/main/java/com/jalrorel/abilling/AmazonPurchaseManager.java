/*
 * Adapts Amazon Appstore billing to IPurchaseManager, with this object acting as the queue
 * callback. start creates the billing object, addPurchase forwards a SKU to it, and
 * onPurchaseResponse turns queued results into listener events with source code 3.
 */
package com.jalrorel.abilling;

import android.util.Log;

class AmazonPurchaseManager implements AmazonAppstoreQueue.Callback, IPurchaseManager {

	private volatile IPurchaseEventListener purchaseEventListener;
	/**
	 * Static, so every instance shares it; start replaces it and stop clears it.
	 */
	private static AmazonAppstoreBilling amazonAppstoreBilling = null;

	@Override
	public boolean start(IPurchaseEventListener listener, String billingKey, String consumables) {
		this.purchaseEventListener = listener;
		AmazonAppstoreBilling.onCreate();
		amazonAppstoreBilling = AmazonAppstoreBilling.getAmazonAppstoreBilling(this);
		// Reports whether billing is supported, not whether the billing object was actually
		// obtained.
		return isStarted();
	}

	@Override
	public void stop() {
		Log.v(getClass().getName(), "stop");
		AmazonAppstoreBilling.onDestroy();
		amazonAppstoreBilling = null;
	}

	@Override
	public boolean isStarted() {
		return AmazonAppstoreBilling.isSupported();
	}

	@Override
	public boolean addPurchase(String productId, int quantity) {
		boolean res = false;
		if (productId == null) {
			Log.e(getClass().getName(), "addPurchase. The productId argument is null");
		} else {
			if (isStarted()) {
				if (amazonAppstoreBilling == null) {
					Log.e(getClass().getName(), "addPurchase. amazonAppstoreBilling is null");
				} else {
					// The purchase counts as accepted only when the call returns 3.
					res = amazonAppstoreBilling.purchase(productId) == 3;
				}
			} else {
				Log.e(getClass().getName(), "Call addPurchase while purchase manager is not started");
			}
		}
		return res;
	}

	@Override
	public void onPurchaseResponse(String requestId, int resultCode, int purchaseReqState) {
		Log.d(getClass().getName(), "onPurchaseResponse(" + requestId + ", " + resultCode + ", " + purchaseReqState + ")");
		// Any nonzero result code gives status 2; with code 0, state 3 gives status 1 and anything
		// else gives 2. For example, (0,3) gives 1, (0,1) gives 2 and (5,3) gives 2.
		if (resultCode != 0) {
			// there is an error
			this.purchaseEventListener.handlePurchaseEvent(3,
					requestId,
					1,
					2,
					null);

		} else {
			// no error
			int status = (purchaseReqState == 3) ? 1
					: 2;
			this.purchaseEventListener.handlePurchaseEvent(3,
					requestId,
					1,
					status,
					null);
		}
	}

	@Override
	public void finishTransaction(Object restoreNode) {
	}
}
