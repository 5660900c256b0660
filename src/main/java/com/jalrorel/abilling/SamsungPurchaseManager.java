/*
 * Connects Samsung Plasma billing to IPurchaseManager. addPurchase allocates a transaction id and
 * records the SKU under it. It then has Plasma request the purchase on the UI thread while the
 * caller blocks until Plasma accepts or rejects the request. The final outcome arrives in
 * onPurchaseItemFinished, which recovers the SKU by id and emits a listener event with source code
 * 2, status 1 on success or 2 otherwise, and the id as data.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.jalrorel.hcsdk.Game;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.Hashtable;

public class SamsungPurchaseManager implements IPurchaseManager, PlasmaListener {

	/**
	 * Maps transaction id to SKU; an entry is removed when its finish callback arrives.
	 */
	private Hashtable<Integer, String> requests = new Hashtable();
	private Plasma plasma;
	private IPurchaseEventListener purchaseEventListener;
	private boolean isStarted = false;
	/**
	 * Static, so ids keep rising across instances and across stop and start within one process.
	 */
	private static volatile int transactionId = 0;

	// requests a purchase on the UI thread and waits for the result
	private final class PurchaseRequestThread implements Runnable {

		private static final int STATE_WAIT = 0;
		private static final int STATE_OK = 1;
		private static final int STATE_FAIL = 2;
		/**
		 * Reset to WAIT before each post, and volatile so the polling thread sees the value run
		 * writes.
		 */
		private volatile int state = STATE_WAIT;
		private volatile String currentProduct = null;
		private volatile int currentRequestId = -1;

		/**
		 * Polls every 10 ms until run posts a result, so it must be called off the UI thread,
		 * where run is queued.
		 */
		public boolean requestPurchase(int requestId, String productId) {
			if (productId == null) {
				return false;
			}

			currentProduct = productId;
			currentRequestId = requestId;
			state = STATE_WAIT;
			Game.getActivity().runOnUiThread(this);
			while (state == STATE_WAIT) {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}
			}
			return state == STATE_OK;

		}

		@Override
		public void run() {
			boolean res = plasma.requestPurchaseItem(currentRequestId, currentProduct);
			state = (res) ? STATE_OK : STATE_FAIL;

		}
	};

	@Override
	public boolean start(IPurchaseEventListener listener, String billingKey, String consumables) {

		// Only a null key is rejected; an empty key still goes to Plasma.
		if (billingKey == null) {
			Log.e(getClass().getName(), "Start failed. The billing key argument is null but Samsung plasma requires it");
			return false;
		}

		purchaseEventListener = listener;
		plasma = new Plasma(billingKey, Game.getActivity());
		plasma.setPlasmaListener(this);
		isStarted = true;
		return isStarted;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void stop() {
		// Ids still pending remain in the table, and their finish callbacks are ignored while
		// stopped.
		this.plasma = null;
		isStarted = false;
	}

	@Override
	public boolean addPurchase(String productId, int quantity) {
		if (isStarted) {
			int r = transactionId++;
			// A null SKU is not recorded, and requestPurchase then returns false without
			// contacting Plasma.
			if (productId != null) requests.put(r, productId);
			boolean res = new PurchaseRequestThread().requestPurchase(r, productId);
			return res;
		}
		Log.e(getClass().getName(), "Call addPurchase while Samsung plasma is not started");
		return false;
	}

	@Override
	public void onItemInformationListReceived(int requestId, int resultCode, ArrayList<ItemInformation> items) {
	}

	@Override
	public void onPurchasedItemInformationListReceived(int requestId, int resultCode, ArrayList<PurchasedItemInformation> items) {
	}

	@Override
	public void onPurchaseItemFinished(int requestId, int resultCode, PurchasedItemInformation purchase) {

		if (!isStarted) {
			Log.w(getClass().getName(), "Get a purchase event notification on stopped purchase manager");
			return;
		}

		String productId = requests.remove(requestId);
		// For an id not found in the table, the item id from the purchase information is used
		// instead.
		if(productId == null && purchase != null) productId = purchase.getItemId();
		Log.v(getClass().getName(), "onPurchaseItemFinished (" + requestId + ", " + resultCode + ", " + productId + ")");
		switch (resultCode) {
		case 0:
			purchaseEventListener.handlePurchaseEvent(2, productId, 1, 1, new Integer(requestId));
			break;
		default:
			purchaseEventListener.handlePurchaseEvent(2, productId, 1, 2, new Integer(requestId));
			break;
		}
	}

	@Override
	public void finishTransaction(Object restoreNode) {
	}
}
