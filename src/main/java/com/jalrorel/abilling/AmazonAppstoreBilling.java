/*
 * Exposes one process-wide billing entry point over the in-app purchasing SDK. onCreate builds and
 * initialises a single observer, onDestroy tears it down and drops the cached instance, and
 * getAmazonAppstoreBilling hands out an instance only once the observer reports it is ready.
 * purchase forwards a product id to the observer, and the getResult overloads map each SDK status
 * enum onto the shared integer result codes that the observer passes to its queue. onCreate must
 * run before getAmazonAppstoreBilling, and the callback is attached only when the instance is
 * first created.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.jalrorel.hcsdk.Game;

public class AmazonAppstoreBilling
{
	public static final String ACTION_NOTIFY = "com.amazon.inapp.purchasing.NOTIFY";
	public static final boolean DEBUG = true;
	
	/**
	 * Returned by every getResult overload for any status that its switch does not handle.
	 */
	public static final int RESULT_UNKNOWN = -1;
	
	// ( Result codes introduced for Amazon Appstore )
	public static final int RESULT_ALREADY_ENTITLED         = 0;
	public static final int RESULT_FAILED                   = 1;
	public static final int RESULT_INVALID_SKU              = 2;
	public static final int RESULT_SUCCESSFUL               = 3;
	public static final int RESULT_NOT_SUPPORTED            = 4;
	public static final int RESULT_SUCCESSFUL_WITH_UNAVAILABLE_SKUS = 5;

	public static final int STATE_PURCHASED = 0;
	public static final int STATE_CANCELED  = 1;

	private static AmazonAppstoreObserver observer = null;
	private static AmazonAppstoreBilling billing = null;
	
	private AmazonAppstoreBilling()
	{
	}
	
	/**
	 * Returns null while unsupported, and isSupported can block until the user-id lookup ends; a
	 * callback passed on later calls is ignored until onDestroy clears the instance.
	 */
	public static final AmazonAppstoreBilling getAmazonAppstoreBilling(AmazonAppstoreQueue.Callback callback)
	{
		if ( !isSupported() )
			return null;
		
		if ( billing == null ) {
			billing = new AmazonAppstoreBilling();
			// observer is non-null here because isSupported just returned true.
			observer.setCallback(callback);
		}
		
		return billing;
	}	

	public static final void onCreate()
	{
		// A repeated onCreate does nothing, so the observer registers with the SDK once per
		// create/destroy cycle.
		if ( observer != null ) return;
		
		if ( AmazonAppstoreBilling.DEBUG ) Log.d("AmazonAppstoreBilling", "onCreate()");
		
		observer = new AmazonAppstoreObserver(Game.getActivity());
		observer.init();
	}
	
	public static final void onDestroy()
	{
		if ( observer != null ) {
			if ( AmazonAppstoreBilling.DEBUG ) Log.d("AmazonAppstoreBilling", "onDestroy()");
			
			observer.deinit();
			observer = null;
		}
		// Reset even when observer was already null, so the next get after onCreate builds a new
		// instance and takes its callback.
		billing = null;
	}

	public static final boolean isSupported()
	{
		return observer != null && observer.isInit();
	}

	public int purchase (String productId) 
	{	
		// Returned when the observer is missing or its initialisation failed.
		int res = RESULT_NOT_SUPPORTED;
		
		if ( isSupported() ) {
			if ( AmazonAppstoreBilling.DEBUG ) Log.d("AmazonAppstoreBilling", "purchase(): " + productId);
			// SUCCESSFUL only means the item data request was started; the real outcome reaches
			// the queue callback later.
			res = RESULT_SUCCESSFUL;
			observer.showForm(productId);
		}

		return res;
	}
	
	protected static int getResult(ItemDataResponse.ItemDataRequestStatus value) {
		int res = RESULT_UNKNOWN;
		// Example: SUCCESSFUL_WITH_UNAVAILABLE_SKUS maps to 5, which the observer treats as an
		// error because only 3 counts as success.
		switch(value) {
			case FAILED: res = RESULT_FAILED; break;
			case SUCCESSFUL: res = RESULT_SUCCESSFUL; break;
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS: res = RESULT_SUCCESSFUL_WITH_UNAVAILABLE_SKUS; break;
		}
		return res;
	}
	protected static int getResult(GetUserIdResponse.GetUserIdRequestStatus value) {
		int res = RESULT_UNKNOWN;
		switch(value) {
			case FAILED: res = RESULT_FAILED; break;
			case SUCCESSFUL: res = RESULT_SUCCESSFUL; break;
		}
		return res;
	}
	protected static int getResult(PurchaseResponse.PurchaseRequestStatus value) {
		int res = RESULT_UNKNOWN;
		switch(value) {
			case ALREADY_ENTITLED: res = RESULT_ALREADY_ENTITLED; break;
			case FAILED: res = RESULT_FAILED; break;
			case INVALID_SKU: res = RESULT_INVALID_SKU; break;
			case SUCCESSFUL: res = RESULT_SUCCESSFUL; break;
		}
		return res;
	}
	protected static int getResult(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus value) {
		int res = RESULT_UNKNOWN;
		switch(value) {
			case FAILED: res = RESULT_FAILED; break;
			case SUCCESSFUL: res = RESULT_SUCCESSFUL; break;
		}
		return res;
	}
}
