/*
 * Receives asynchronous responses from the in-app purchasing SDK and turns them into results in a
 * queue. init registers the observer and asks for the user id; a helper thread waits for
 * onGetUserIdResponse, then enables billing, loads saved paging state and requests purchase
 * updates from the saved offset. A purchase takes two steps: showForm requests item data for the
 * sku, and when that succeeds the item data task starts the real purchase, with each request id
 * recorded in the queue so responses map back to skus. Response handlers run as AsyncTask
 * background work and report through queue.addProduct followed by invokeCallback. Per-user paging
 * state is kept in updates, which save writes to a private file and load reads back.
 */
package com.jalrorel.abilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is the observer class for responses from the Amazon Appstore in App
 * Purchasing SDK
 * 
 */
public class AmazonAppstoreObserver extends BasePurchasingObserver {
	/**
	 * Held while a request is started and its id registered, and by the response tasks, so a
	 * lookup cannot run before addRequest has stored the id.
	 */
	private final Object SYNCH_REQUEST = new Object();
    /**
     * Becomes true only after a non-empty user id was obtained.
     */
    volatile boolean init = false;
    /**
     * True while init is in progress; isInit spins on it.
     */
    volatile boolean bInitUserID = false;
    /**
     * Cleared by onGetUserIdResponse whatever the status, which releases the waiting init thread.
     */
    volatile boolean bGetUserID = false;
    /**
     * Stays empty when the lookup fails, and the init thread reads empty as failure.
     */
    String userId = "";
    /**
     * Keyed by user id: the last purchase-updates page stored for that user and the offset to
     * resume from.
     */
    Hashtable<String, PersistUpdate> updates = new Hashtable<String, PersistUpdate>();
	private final static String RMS_NAME = "j681nfnl";
	/**
	 * Waiting dialog shown by showForm and dismissed once the item data task finishes.
	 */
	private Dialog progressDialog = null;

	AmazonAppstoreQueue queue = new AmazonAppstoreQueue();
	
	public void setCallback(AmazonAppstoreQueue.Callback callback) {
		queue.setCallback(callback);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context passed to the SDK observer
	 */
	public AmazonAppstoreObserver(Context context) {
		super(context);
	}

	public void init() {
		if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "init(): ...");
		// The flags are set before the thread starts so its wait loop cannot exit before the
		// user-id response arrives.
		PurchasingManager.registerObserver(this);
        bInitUserID = true;
        bGetUserID = true;
        new Thread() {
        	public void run() {
        		if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "init(): wait get userId...");
        		// Polls every 20 ms off the caller's thread.
        		while ( bGetUserID )
        			SystemClock.sleep(20);
        		if ( userId == null || userId.length() == 0 ) {
        			bInitUserID = false;
        			// init stays false, so isSupported fails and purchases return
        			// RESULT_NOT_SUPPORTED.
        			showDialog(DIALOG_AMAZON_MESSAGE, "Couldn't get user ID. Ingame purchases will be disabled!");
        			Thread.yield();
        		}
        		else {
        			// init is set before bInitUserID is cleared, so callers released from isInit
        			// see true.
        			init = true;
        			bInitUserID = false;
        			queue.init(userId);
        			// Must run before reading updates so the saved offset is applied.
        			load();
        			PersistUpdate persistResponse = updates.get(userId);
        			// On a first launch with no saved file this is Offset.BEGINNING, so the whole
        			// history is requested.
        			Offset offset = (persistResponse != null && persistResponse.offset != null) ? persistResponse.offset : Offset.BEGINNING;  
    				if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "init(): initiatePurchaseUpdatesRequest(): " + offset.toString());
    				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
        		}
        	};
        }.start();

    	PurchasingManager.initiateGetUserIdRequest();
	}
	
	/**
	 * Blocks the caller in 20 ms steps until the init thread has decided the outcome.
	 */
	public boolean isInit() {
		while (bInitUserID)
			SystemClock.sleep(20);
		return init;
	}
	
	public void deinit() {
		// Cleared first so isSupported turns false before the state is written.
		init = false;
		queue.save();
		save();
	}

	/**
	 * Purchase the param sku.
	 * 
	 * @param productId
	 */
	public void purchase(String productId) {

		synchronized (SYNCH_REQUEST) {
			// Also reached from the item data task, which already holds SYNCH_REQUEST; Java
			// monitors are reentrant, so the nested lock does not block.
			String requestId = PurchasingManager.initiatePurchaseRequest(productId);
			queue.addRequest(requestId, productId);
		}
	}

	public void showForm(String productId) {
		synchronized (SYNCH_REQUEST) {
			// Any earlier waiting dialog is dismissed before a new one replaces the reference.
			hideDialog(progressDialog);
			// showDialog blocks until the UI thread has built and shown the dialog.
			progressDialog = showDialog(DIALOG_AMAZON_WAITING);
	  		Const.sleep(500);
			Set<String> productIds = new HashSet<String>();
			productIds.add(productId);
			// The SDK takes a set of skus; here it holds just this one.
			String requestId = PurchasingManager.initiateItemDataRequest(productIds);
			queue.addRequest(requestId, productId);
		}
	}

	/* (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onItemDataResponse(com.amazon.inapp.purchasing.ItemDataResponse)
	 */
	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		// The task moves the work to a background thread, and its onPostExecute runs on the UI
		// thread.
		new OnItemDataResponseTask().execute(response);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		// Any non-success status leaves userId empty.
		int res = AmazonAppstoreBilling.getResult(response.getUserIdRequestStatus());
		if (res == AmazonAppstoreBilling.RESULT_SUCCESSFUL)
			userId = response.getUserId();
		bGetUserID = false;
		if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "onGetUserIdResponse(): userId " + userId);

	}

	/* (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onSdkAvailable(boolean)
	 */
	@Override
	public void onSdkAvailable(boolean isTestMode) {
		if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "onSdkAvailable(): " + isTestMode);
	}

	/* (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse)
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		new OnPurchaseResponseTask().execute(response);
	}

	/* (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseUpdatesResponse(com.amazon.inapp.purchasing.PurchaseUpdatesResponse)
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		new OnPurchaseUpdatesResponseTask().execute(response);
	}

	private class OnItemDataResponseTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			// Runs after doInBackground, so the waiting dialog closes whether item data succeeded
			// or failed.
			hideDialog(progressDialog);
			progressDialog = null;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			synchronized (SYNCH_REQUEST) {

				final ItemDataResponse response = params[0];
				// Maps the SDK request id back to the sku that showForm recorded.
				String sku = queue.lookupRequest(response.getRequestId());

				int res = AmazonAppstoreBilling.getResult(response.getItemDataRequestStatus());
				// Only SUCCESSFUL goes on to purchase; SUCCESSFUL_WITH_UNAVAILABLE_SKUS shows as
				// "Error: 5" and is reported to the queue.
				if (res == AmazonAppstoreBilling.RESULT_SUCCESSFUL) {
					purchase(sku);
				}
				else {
					String msg = "Error: " + res;
					showDialog(DIALOG_AMAZON_MESSAGE, msg);
	    			queue.addProduct(sku, 0, res);
					queue.invokeCallback();
				}
				
				return null;
			}
		}
	}
	
	private class OnPurchaseResponseTask extends AsyncTask<PurchaseResponse, Void, Void> {

		@Override
		protected Void doInBackground(PurchaseResponse... params) {

			synchronized (SYNCH_REQUEST) {

				final PurchaseResponse response = params[0];
				final int res = AmazonAppstoreBilling.getResult(response.getPurchaseRequestStatus());
				if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: res = " + res);
				// Failures are always reported, while successes count only when the receipt's user
				// matches the current one. Example: ALREADY_ENTITLED maps to 0 and is reported
				// whatever the user.
				if (res != AmazonAppstoreBilling.RESULT_SUCCESSFUL || userId.equals(response.getUserId())) {

					String sku = queue.lookupRequest(response.getRequestId());
					queue.addProduct(sku, 0, res);
					queue.invokeCallback();
				}
				else
					if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: drop response because " + userId + " != " + response.getUserId());
				
				return null;
			}
		}
	}
	
	private class OnPurchaseUpdatesResponseTask extends AsyncTask<PurchaseUpdatesResponse, Void, Void> {

		@Override
		protected Void doInBackground(PurchaseUpdatesResponse... params) {

			PurchaseUpdatesResponse response = params[0];
			int res = AmazonAppstoreBilling.getResult(response.getPurchaseUpdatesRequestStatus());
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: " + res);
			// A failed request stores nothing: the saved page and offset stay for the next launch.
			if (res != AmazonAppstoreBilling.RESULT_SUCCESSFUL) {
				return null;
			}
			boolean invoke = false;
			// Skips the receipts when the user differs or the page matches the last stored one, so
			// receipts already seen are not reported again after a restart.
			if (userId.equals(response.getUserId()) && !isProcessedResponse(response)) {
				Set<Receipt> receipts = response.getReceipts();
				if (receipts != null) {
					invoke = true;
					for (Receipt r : receipts) {
						// Each receipt is reported with RESULT_SUCCESSFUL.
						queue.addProduct(r.getSku(), 0, res);
					}
				}
			}
			
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: isMore(): " + response.isMore());
			Offset offset = response.getOffset();
			// The page and its next offset are saved before the next page is requested, so a
			// restart resumes there.
			if (response.isMore()) {
				updates.put(userId, new PersistUpdate(offset, response));
				save();
				
				if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: initiatePurchaseUpdatesRequest(): " + offset.toString() + ", " + response.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				// the callback is invoked only once the last page has arrived
				invoke = false;
			}
			else {
				// On the last page the offset stored earlier (or BEGINNING) is kept, not this
				// response's, while this page's contents are recorded for isProcessedResponse.
				PersistUpdate persUpdate = updates.get(userId);
				offset = (persUpdate != null) ? persUpdate.offset : Offset.BEGINNING;  
				updates.put(userId, new PersistUpdate(offset, response));
				save();
			}
			// True only when the last page was new and had receipts.
			if (invoke) {
				queue.invokeCallback();
			}
			
			return null;
		}
	}
	
	/**
	 * currResponse has a null offset; equals ignores the offset and compares only the user id and
	 * token arrays.
	 */
	private boolean isProcessedResponse(PurchaseUpdatesResponse response) {
		PersistUpdate lastResponse = updates.get(userId);
		PersistUpdate currResponse = new PersistUpdate(null, response);
		return (lastResponse != null && lastResponse.equals(currResponse));
	}

	/**
	 * Snapshot of one updates page, used to spot duplicates and to resume paging.
	 */
	public class PersistUpdate {
		public Offset offset;
		private String[] receiptTokens;
		private String[] revokedTokens;
		private String userId;
		
		/**
		 * Used by load; onLoad fills every field.
		 */
		public PersistUpdate() {
			
		}
		
		public PersistUpdate(Offset offset, PurchaseUpdatesResponse response) {
			this.offset = offset;
			
			if (response != null) {
				Set<Receipt> receipts = response.getReceipts();
				Receipt[] r = receipts.toArray(new Receipt[receipts.size()]);
				receiptTokens = new String[receipts.size()];
				for (int i = 0; i < receiptTokens.length; ++i) {
					// Each token joins sku, purchase token and item type. The order follows the
					// set's iteration order, and Arrays.equals compares in that order.
					receiptTokens[i] = r[i].getSku() + r[i].getPurchaseToken() + r[i].getItemType();
				}
	
				Set<String> revoked = response.getRevokedSkus();
				revokedTokens = revoked.toArray(new String[revoked.size()]);
				userId = response.getUserId();
			}
		}
		
		@Override
		public boolean equals(Object obj) {
			PersistUpdate other = (PersistUpdate) obj;
			return userId.equals(other.userId) && Arrays.equals(receiptTokens, other.receiptTokens) && Arrays.equals(revokedTokens, other.revokedTokens);
		}
		
		public void onSave(DataOutputStream os) throws Exception {
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onSave(): " + userId);
			// Record layout: offset string, user id, then two length-prefixed string arrays;
			// onLoad reads them in the same order.
			os.writeUTF(offset.toString());
			os.writeUTF(userId);
			saveArrayString(os, receiptTokens);
			saveArrayString(os, revokedTokens);
		}
		
		public void onLoad(DataInputStream is) throws Exception {
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onLoad()");
			offset = Offset.fromString(is.readUTF());
			userId = is.readUTF();
			receiptTokens = loadArrayString(is);
			revokedTokens = loadArrayString(is);
		}
	}

	public void save() {

		DataOutputStream os = null;
		ByteArrayOutputStream ba = null;
		FileOutputStream fs = null;

		try {
			ba = new ByteArrayOutputStream();
			os = new DataOutputStream(ba);
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "save(): updates.size() = " + updates.size());
			// Holds the table's own lock, so a put from an updates task waits until it is written.
			synchronized (updates) {
				// File layout: entry count, then for each entry the user id key followed by its
				// PersistUpdate record.
				os.writeInt(updates.size());
				for (String userId : updates.keySet()) {
					os.writeUTF(userId);
					updates.get(userId).onSave(os);
				}
			}

			byte[] data = ba.toByteArray();
			// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
			fs = Game.getActivity().openFileOutput(RMS_NAME, 0);
			fs.write(data);
		} catch (Exception e) {
		} finally {
			if ( os != null ) try { os.close(); } catch (Exception ignored) { }
			if ( ba != null ) try { ba.close(); } catch (Exception ignored) { }
			if ( fs != null ) try { fs.close(); } catch (Exception ignored) { }
		}
	}

	public void load() {
		// Merges entries into updates; a missing file on first launch throws, is caught, and
		// leaves updates as it was.
		FileInputStream fs = null;
		DataInputStream is = null;
		try {
			fs = Game.getActivity().openFileInput(RMS_NAME);
			is = new DataInputStream(fs);
			int n = is.readInt();
			
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "load(): n = " + n);
			for (int i = 0; i < n; ++i) {
				String f = is.readUTF();
				PersistUpdate r = new PersistUpdate();
				r.onLoad(is);
				updates.put(f, r);
			}
		} catch (Exception e) {
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "RECORDS");
		} finally {
			if (is != null) try { is.close(); } catch (Exception ignored) { }
			if (fs != null) try { fs.close(); } catch (Exception ignored) { }
		}
	}
	
	/**
	 * Writes the length and then each string; arr must not be null.
	 */
	void saveArrayString(DataOutputStream os, String[] arr) throws Exception {
		int length = arr.length;
		os.writeInt(length);

		if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "saveArrayString(): length = " + length);
		for (int i = 0; i < length; ++i) {
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "saveArrayString(): item = " + arr[i]);
			os.writeUTF(arr[i]);
		}
	}

	/**
	 * Reads the layout that saveArrayString writes: an int length, then that many strings.
	 */
	String[] loadArrayString(DataInputStream is) throws Exception {

		int length = is.readInt();
		String[] arr = new String[length];
		if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "loadArrayString(): length = " + arr.length);
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = is.readUTF();
			if (AmazonAppstoreBilling.DEBUG) Log.d("AmazonAppstoreObserver", "loadArrayString(): item = " + arr[i]);
		}
		return arr;
	}

	private Bitmap loadImageFromUrl(String url) {
		Bitmap bMap = null;
		// Opens the URL on the calling thread and returns null on any failure.
		try {
			bMap = BitmapFactory.decodeStream(new URL(url).openStream());
		} catch (Exception e) {
		}
		return bMap;
	}

	/**
	 * Posts the dismiss to the UI thread and does not wait for it to run.
	 */
	private final void hideDialog(final Dialog dialog) {
		// A null dialog is ignored; the yield gives the UI thread a chance to run the dismiss.
		if (dialog != null) {
			Game.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.dismiss();
				}
			});

			Thread.yield();
		}
	}

	/**
	 * Ids that choose which dialog showDialog builds.
	 */
	public static final int DIALOG_AMAZON_MESSAGE = 0;
	public static final int DIALOG_AMAZON_PURCHASE = 1;
	public static final int DIALOG_AMAZON_WAITING = 2;

	/**
	 * Builds the dialog on the UI thread and blocks until that finishes, returning the dialog or
	 * null. MESSAGE takes a String; PURCHASE takes a Bitmap, name, description, price and Buy and
	 * Cancel listeners.
	 */
	final Dialog showDialog(final int id, final Object ...params) {
		// A one-element array lets the runnable hand its result back.
		final Dialog dialogs[] = new Dialog[1];
		
		// Set while this call's dialog is being built on the UI thread; each call has its own.
		final AtomicBoolean waitDialogInit = new AtomicBoolean(true);

		Game.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					Dialog d = null;					

					String prodName = null;
					String prodDesc = null;
					String prodPrice = null;

					switch (id) {

					case DIALOG_AMAZON_MESSAGE:
						AlertDialog dlg = new AlertDialog.Builder(Game.getActivity()).setTitle("Amazon Appstore")
								.setMessage((String) params[0]).setPositiveButton("OK", null).setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent keyEvent) {
										// Consuming Back means only the OK button closes the
										// message.
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											return true;
										}
										return false;
									}
								}).create();
						d = dlg;
						
						break;

					case DIALOG_AMAZON_PURCHASE:
						AlertDialog.Builder builder = new AlertDialog.Builder(Game.getActivity());
						builder.setTitle("Amazon Appstore");

						LinearLayout l = new LinearLayout(Game.getActivity());
						l.setOrientation(LinearLayout.VERTICAL);

						LinearLayout l1 = new LinearLayout(Game.getActivity());
						l1.setOrientation(LinearLayout.HORIZONTAL);

						ImageView icon = new ImageView(Game.getActivity());
						icon.setImageBitmap((Bitmap) params[0]);
						l1.addView(icon);

						TextView pname = new TextView(Game.getActivity());
						prodName = (String) params[1];
						pname.setText(prodName);
						l1.addView(pname);

						l.addView(l1);

						TextView pdesc = new TextView(Game.getActivity());
						prodDesc = (String) params[2];
						pdesc.setText("\n" + prodDesc + "\n");
						l.addView(pdesc);

						TextView pprice = new TextView(Game.getActivity());
						prodPrice = (String) params[3];
						pprice.setText("Price: " + prodPrice);
						l.addView(pprice);

						builder.setView(l);

						builder.setPositiveButton("Buy", (DialogInterface.OnClickListener) params[4]);
						builder.setNegativeButton("Cancel", (DialogInterface.OnClickListener) params[5]);
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent keyEvent) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									return true;
								}
								return false;
							}
						});

						d = builder.create();						
						break;

					case DIALOG_AMAZON_WAITING:
						// An indeterminate spinner dialog.
						d = ProgressDialog.show(Game.getActivity(), "Amazon Appstore", "Waiting...", true);
											
						break;
					}

					if (d != null) {
						d.show();
						dialogs[0] = d;
					}
				} finally  {					
					// Set in finally so the caller is released even when building throws;
					// otherwise its wait loop would never end.
					waitDialogInit.set(false);
				}
			}
		});

		Thread.yield();
		// Must not run on the UI thread, since the posted runnable could not run while this loop
		// holds it.
		while(waitDialogInit.get()) {
			Const.sleep(15);
		}
		
		return dialogs[0];
	}

}
