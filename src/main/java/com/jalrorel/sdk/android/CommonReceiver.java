/*
 * Captures the install referrer broadcast and keeps its referrer extra in private shared
 * preferences, then hands it back on request. onReceive filters for the install-referrer action
 * and passes the intent to saveReferrer. saveReferrer writes under REFERRER_PARAM, which serves as
 * both the preferences file name and the key. getReferrer later reads the same entry through the
 * activity returned by Game.getActivity().
 */
package com.jalrorel.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrorel.hcsdk.Game;

public class CommonReceiver extends BroadcastReceiver { 
	private final static String REFERRER_PARAM = new String(new byte[]{95, 104, 99, 65, 110, 97, 108, 121, 116, 105, 99, 115, 73, 110, 115, 116, 97, 108, 108, 82, 101, 102, 95});
	private static String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	/**
	 * An intent without a referrer extra stores nothing, so an earlier saved value stays; commit
	 * writes synchronously before onReceive returns.
	 */
	private final void saveReferrer(Context c, Intent i) {
		try {
			String referrer = i.getStringExtra("referrer");
			Log.i("HCSDK", "CommonReceiver saveReferrer='" + referrer + "'");
			if (referrer != null) {
				SharedPreferences p = c.getSharedPreferences(REFERRER_PARAM, Context.MODE_PRIVATE);
				SharedPreferences.Editor e = p.edit();
				e.putString(REFERRER_PARAM, referrer);
				e.commit();
			}
		} catch (Exception e) {
			Log.e("HCSDK", "CommonReceiver saveReferrer error: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Get stored Referrer
	 * @return referrer 
	 */
	public String getReferrer() {
		String referrer = null;
		try {
			SharedPreferences p = Game.getActivity().getSharedPreferences(REFERRER_PARAM, Context.MODE_PRIVATE);
			referrer = p.getString(REFERRER_PARAM, null);
			System.out.println("CommonReceiver getReferrer='" + referrer + "'");
		} catch (Exception e) {
			System.out.println("CommonReceiver getReferrer error: " + e);
			e.printStackTrace();
		}
		// Null when nothing was stored or when the lookup threw.
		return referrer;
	}	
	
	@Override
	public void onReceive(Context c, Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();		
		Log.i("HCSDK", "CommonReceiver oR(" + c + ", " + intent + ") a=" + action);
		if (ACTION_INSTALL_REFERRER.equals(action)) {
			saveReferrer(c, intent);			
		}
	}
}
