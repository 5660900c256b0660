/*
 * Bridges Google Play in-app billing to IPurchaseManager. start checks its arguments, parses the
 * consumables string into a table of SKU to consumable flag, and initialises the GooglePlayIAP
 * singleton with this object as its StateListener. onInited later replaces the enabled flag with
 * the real outcome. addPurchase is refused while the manager is disabled. The IAP callbacks become
 * listener events with source code 4 and status 1 for a purchase, 4 for a refund and 2 for an
 * error.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.hcsdk.Game;
import com.jalrorel.sdk.google.GooglePlayIAP;

import java.util.Hashtable;

public class GooglePlayPurchaseManager implements IPurchaseManager, GooglePlayIAP.StateListener {

    /**
     * Turned into the developer payload string handed to GooglePlayIAP at init.
     */
    private static final byte billingKeyBytes[] = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    private static final boolean DEBUG = false;
    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * start sets this before the IAP reports back; onInited overwrites it and stop clears it.
     */
    private boolean enabled = false;

    @Override
    public boolean start(IPurchaseEventListener listener, String billingKey, String consumables) {
        if (billingKey == null || billingKey.length() == 0) {
            Log.e(getClass().getName(), "Start failed. The billing key argument is EMPTY but GooglePlay requires it");
            return false;
        }

        if (listener == null) {
            Log.e(getClass().getName(), "Start failed. listener == null");
            return false;
        }

        // Missing consumables are only logged, and start goes on with an empty table.
        if (consumables == null || consumables.length() == 0) {
            Log.e(getClass().getName(), "Possible error! need additionalParams!");
        }

        enabled = true;
        purchaseEventListener = listener;
        Hashtable<String, Boolean> tbl = parseConsumables(consumables);
        String developerPayload = new String(billingKeyBytes);
        GooglePlayIAP.getInstance().init(tbl, Game.getActivity(), billingKey, this, developerPayload, DEBUG);

        // start returns true without waiting for onInited, so a failed initialisation shows up
        // only later, through the enabled flag.
        SystemClock.sleep(10);
        return true;
    }

    @Override
    public void stop() {
        enabled = false;
        GooglePlayIAP.getInstance().deinit();
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    @Override
    public boolean addPurchase(String productId, int quantity) {
        if (!enabled) {
            Log.e(getClass().getName(), "addPurchase failed. not enabled!");
            return false;
        }

        // A null or empty id, an unsuccessful response code and a thrown exception all end in
        // false.
        if (productId != null && productId.length() > 0) {
            try {
                GooglePlayIAP.PurchaseResponseCode res = GooglePlayIAP.getInstance().purchase(productId);
                if (res.isSuccess()) {
                    return true;
                } else {
                    Log.e(getClass().getName(), "GPPM error: " + res);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void finishTransaction(Object restoreNode) {
    }

    @Override
    public void onInited(boolean success) {
        // A failed initialisation keeps purchases disabled until start runs again.
        enabled = success;
    }

    @Override
    public void onPurchase(String productId) {
        // Relies on start having set the listener before any IAP callback arrives.
        purchaseEventListener.handlePurchaseEvent(4, productId, 1, 1, null);
    }

    @Override
    public void onRefund(String productId) {
        purchaseEventListener.handlePurchaseEvent(4, productId, 1, 4, null);
    }

    @Override
    public void onError(String productId, GooglePlayIAP.Error error) {
        // user cancellations are not reported as failures
        if (error == null || !error.isUserCanceled()) {
            // A null error is treated as a real failure and is reported.
            purchaseEventListener.handlePurchaseEvent(4, productId, 1, 2, null);
        }
    }

    /**
     * Parses semicolon-separated sku=flag pairs, where only the flag "1" marks a SKU as
     * consumable. For example, "coins=1;sword=0;gem" gives coins true and sword false, while gem
     * is skipped.
     */
    private final Hashtable<String, Boolean> parseConsumables(String consumables) {
        Hashtable<String, Boolean> table = new Hashtable<String, Boolean>();
        if (consumables != null && consumables.length() > 0) {

            try {
                final String[] commands = consumables.split(";");
                for (String command : commands) {
                    final String[] kv = command.split("=");
                    // An entry must split into exactly two pieces with a non-empty SKU. "a="
                    // splits into one piece and "a=b=c" into three, so both are dropped.
                    if (kv != null && kv.length == 2 && kv[0] != null && kv[0].length() > 0) {
                        String sku = kv[0];
                        boolean isConsumable;
                        try {
                            isConsumable = "1".equals(kv[1]);
                        } catch (Exception e) {
                            isConsumable = false;
                        }
                        table.put(sku, isConsumable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return table;
    }
}
