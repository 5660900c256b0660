/*
 * Wraps an IabHelper as a process-wide singleton that sets up Google Play billing, starts
 * purchases and keeps a persisted list of owned non-consumable SKUs. init loads the saved list and
 * starts setup; onIabSetupFinished marks setup done, notifies the StateListener and queries
 * inventory, whose result is handed to a background task. Purchases run through a separate GPIAA
 * activity, and onIabPurchaseFinished hands each successful result to another task. Consumable
 * SKUs are consumed through the helper, and the others are kept in purchasedSkus, which is guarded
 * by its own monitor and written to SharedPreferences on each change.
 */
package com.jalrorel.sdk.google;

import android.app.Activity;

public final class GooglePlayIAP implements
								 IabHelper.OnIabPurchaseFinishedListener,
								 IabHelper.OnIabSetupFinishedListener,
								 IabHelper.QueryInventoryFinishedListener
{
	/**
	 * Immediate outcome of purchase(): OK only means the purchase activity was launched, not that
	 * the purchase completed.
	 */
	public enum PurchaseResponseCode
	{
		OK				(),
		PRODUCT_NOT_SUPPORTED (),
		NOT_INITED		(),
		GENERAL_ERROR	();

		public final boolean isSuccess()
		{
			return this == OK;
		}
	}

	/**
	 * Error passed to StateListener.onError, holding a numeric code and an optional message.
	 */
	public static final class Error
	{
		private int code;

		private String message;

		private Error(final int resultCode, final String s)
		{
			code = resultCode;
			message = s;
		}

		private Error(final IabResult result)
		{
			// A null result gives code 111 with no message.
			code = result == null ? 111 : result.getResponse();
			message = result == null ? null : result.getMessage();
		}

		public int getCode()
		{
			return code;
		}

		public String getMessage()
		{
			return message;
		}

		/**
		 * True only for codes 1 and -1005.
		 */
		public boolean isUserCanceled()
		{
			return code == 1 || code == -1005;
		}
	}

	public interface StateListener
	{
		void onInited(final boolean success);

		void onPurchase(final String sku);

		void onError(final String sku, final Error error);

		void onRefund(final String sku);
	}

	// name of the preferences file and key holding the owned non-consumable SKUs
	private static final String prefsName = new String(new byte [] {0x30, 0x47, 0x50, 0x50, 0x5f, 0x37, 0x34, 0x79, 0x37, 0x52, 0x73, 0x38, 0x30, 0x30, 0x31, 0x30});

	private static volatile GooglePlayIAP instance = null;

	/**
	 * Created lazily under the class lock, so concurrent first calls all receive the same
	 * instance.
	 */
	public static synchronized GooglePlayIAP getInstance()
	{
		if (instance == null)
			instance = new GooglePlayIAP();
		return instance;
	}

	private Activity activity = null;

	private GooglePlayIAP.StateListener stateListener = null;

	/**
	 * Owned non-consumable SKUs; every read and write synchronizes on this vector, and saving and
	 * loading go through it.
	 */
	private final java.util.Vector<String> purchasedSkus = new java.util.Vector<String>();

	/**
	 * Maps each SKU to its consumable flag, as given to init; SKUs missing from the table count as
	 * non-consumable.
	 */
	private java.util.Hashtable<String, Boolean> consumables = null;

	/**
	 * True only after a successful setup callback; purchase and restorePurchases depend on it.
	 */
	private boolean setupDone = false;

	/**
	 * Non-null between init and deinit; every IabHelper callback checks it, so callbacks that
	 * arrive after deinit are ignored.
	 */
	IabHelper helper = null;

	private String developerPayload = null;

	private boolean debugLog = false;

	private GooglePlayIAP()
	{
		// defeat instantiation.
	}

	/**
	 * A second init without deinit throws IllegalStateException, and a null activity, key or
	 * listener throws NullPointerException before any state changes. The consumables table may be
	 * null, in which case every SKU is treated as non-consumable. The saved SKU list is loaded
	 * before setup starts, so it is ready when the inventory arrives.
	 */
	public synchronized void init(final java.util.Hashtable<String, Boolean> table, final Activity _activity, final String base64, final GooglePlayIAP.StateListener listener, final String developerPayload, final boolean debug)
	{
		if (this.helper != null)
			throw new IllegalStateException("G_P inited");

		if (_activity == null)
			throw new NullPointerException("G_P null cntxt");

		if (base64 == null)
			throw new NullPointerException("G_P null 64");

		if (listener == null)
			throw new NullPointerException("G_P null lst");

		this.consumables = table;
		this.activity = _activity;
		this.stateListener = listener;
		// A null payload is stored as empty, so the intent extra is never null.
		this.developerPayload= developerPayload == null ? "" : developerPayload;
		this.debugLog = debug;

		loadPurchases();

		this.helper = new IabHelper(this.activity, base64);
		this.helper.enableDebugLogging(this.debugLog);
		this.helper.startSetup(this);
	}

	public synchronized void deinit()
	{
		if (this.helper != null)
		{
			this.helper.dispose();
			this.helper = null;
		}
	}

	public synchronized PurchaseResponseCode purchase(final String sku)
	{
		PurchaseResponseCode result = PurchaseResponseCode.GENERAL_ERROR;
		// NOT_INITED before setup succeeds or after deinit, PRODUCT_NOT_SUPPORTED for a null or
		// empty SKU, and GENERAL_ERROR if launching the activity throws.
		if (this.setupDone && this.helper != null)
		{
			if (sku == null || sku.length() == 0)
				result = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
			else
			try
			{
				// The SKU and the payload travel to GPIAA as intent extras under these keys.
				final android.content.Intent intent = new android.content.Intent(this.activity, GPIAA.class);
				intent.putExtra("gpiaprdct", sku);
				intent.putExtra("gpiadpl", this.developerPayload);

				this.activity.startActivity(intent);

				result = PurchaseResponseCode.OK;

				android.os.SystemClock.sleep(15);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		else
			result = PurchaseResponseCode.NOT_INITED;

		return result;
	}

	public void restorePurchases()
	{
		// Ignored until setup has succeeded; the restore runs on a RestorePurchasesTask thread.
		if (this.setupDone)
			new RestorePurchasesTask(this).start();
	}

	@Override
	public void onIabSetupFinished(final IabResult result)
	{
		if (this.helper != null)
		{
			if (this.debugLog)
				System.out.println("G_P oISF:" + result);

			// A failed setup leaves setupDone false, so purchase returns NOT_INITED; on success
			// the listener hears onInited(true) before the inventory query starts.
			if (!result.isSuccess())
			{
				this.setupDone = false;

				if (this.stateListener != null)
					this.stateListener.onInited(false);
			}
			else
			{
				this.setupDone = true;

				if (this.stateListener != null)
					this.stateListener.onInited(true);

				try
				{
					this.helper.queryInventoryAsync(this);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
	{
		if (this.helper != null)
			try
			{
				if (this.debugLog)
					System.out.println("G_P oIPF: " + result + "/" + purchase);

				if (result.isSuccess())
				{
					recordAndConsume(purchase);
				}
				else
				{
					handlePurchaseFailure(result, purchase);
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
	}

	@Override
	public void onQueryInventoryFinished(final IabResult result, final Inventory inv)
	{
		if (this.helper != null)
		{
			if (this.debugLog)
				System.out.println("G_P oQIF: " + result + "/" + inv);

			// A null result or inventory, or a failed query, is at most logged, and the saved SKU
			// list stays as it was loaded.
			if (result != null && inv != null)
			{
				if (result.isSuccess())
				{
					processInventoryAsync(inv);
				}
				else
				{
					if (this.debugLog)
						System.out.println("G_P oQIF res-" + result);
				}
			}
		}
	}

	final IabHelper getActiveHelper()
	{
		return this.setupDone ? this.helper : null;
	}

	/**
	 * The inventory is handed to an InventoryTask thread so this callback returns at once.
	 */
	private final void processInventoryAsync(final Inventory inventory)
	{
		new InventoryTask(this, inventory).start();

		Thread.yield();
	}

	/**
	 * Reconciles the owned list with the inventory. Non-consumable SKUs that are in the inventory
	 * but not saved are added with onPurchase, and saved SKUs missing from it are removed with
	 * onRefund; the list is saved if either happened. Example: saved {a, b} and inventory {b, c}
	 * give onPurchase(c), onRefund(a) and one save. Consumable purchases are consumed afterwards,
	 * outside the lock, without error notification.
	 */
	private final void processInventory(final Inventory inventory)
	{
		if (this.debugLog)
			System.out.println("G_P pIP:" + inventory);

		try
		{
			final java.util.List<Purchase> allPurchases = inventory.getAllPurchases();

			final java.util.Vector<String>通常 = new java.util.Vector<String>();
			final java.util.Vector<Purchase> consumed = new java.util.Vector<Purchase>();

			for (final Purchase p: allPurchases)
			{
				final String sku = p.getSku();
				// Purchases with a null or empty SKU are skipped and never treated as owned.
				if (sku == null || sku.length() <= 0)
				{
					System.out.println("...G_P pIP bogus sku:" + sku);
				}
				else
				{
					if (isConsumable(sku))
						consumed.add(p);
					else
						通常.add(sku);
				}
			}

			synchronized (this.purchasedSkus)
			{
				boolean needSave = false;

				try
				{
					for (final String s: 通常)
					{
						if (!this.purchasedSkus.contains(s))
						{
							this.purchasedSkus.add(s);

							needSave = true;

							this.stateListener.onPurchase(s);
						}
					}

					// Iterator.remove is used because removing from the vector inside a for-each
					// loop would throw ConcurrentModificationException.
					for (final java.util.Iterator<String> iter = this.purchasedSkus.iterator(); iter.hasNext(); )
					{
						final String s = iter.next();

						if (!通常.contains(s))
						{
							iter.remove();

							needSave = true;

							this.stateListener.onRefund(s);
						}
					}
				}
				catch (final Exception e)
				{
					if (this.debugLog)
						System.out.println("...G_P pIP NC exc: " + e);

					e.printStackTrace();
				}
				finally
				{
					// Saved in finally, so additions made before a listener exception are still
					// persisted.
					if (needSave)
						savePurchases();
				}
			}

			for(final Purchase p: consumed)
				consumePurchase(p, false);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a ConsumeTask thread so the purchase callback returns at once.
	 */
	private final void recordAndConsume(final Purchase purchase)
	{
		new ConsumeTask(this, purchase).start();

		Thread.yield();
	}

	/**
	 * Routes one purchase: consumable SKUs are consumed with error notification and the others are
	 * recorded; a null or empty SKU is dropped without notice.
	 */
	private final void processPurchase(final Purchase purchase)
	{
		if (this.debugLog)
			System.out.println("G_P ppp: " + purchase);

		try
		{
			final String sku = purchase.getSku();

			if (sku != null && sku.length() > 0)
				if (isConsumable(sku))
					consumePurchase(purchase, true);
				else
					recordPurchase(purchase);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds the SKU even if it is already present, notifies onPurchase, and always saves, even when
	 * the listener throws.
	 */
	private final void recordPurchase(final Purchase purchase)
	{
		synchronized (this.purchasedSkus)
		{
			try
			{
				final String sku = purchase.getSku();

				this.purchasedSkus.add(sku);

				this.stateListener.onPurchase(sku);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				savePurchases();
			}
		}
	}

	/**
	 * Consumes through the helper synchronously and reports onPurchase on success. A failure
	 * becomes an Error built from the IabException's result, or code 101 if there is none, or code
	 * 102 for any other exception, and it reaches onError only when notify is true. Nothing
	 * happens after deinit.
	 */
	private final void consumePurchase(final Purchase purchase, final boolean notify)
	{
		if (this.helper != null)
		{
			final String sku = purchase.getSku();

			Error error = null;

			try
			{
				this.helper.consume(purchase);
			}
			catch (final IabException e)
			{
				if (this.debugLog)
					System.out.println("...G_P ppp cons err1: " + e);

				e.printStackTrace();

				final IabResult result = e.getResult();

				error = result == null ? new Error(101, null) : new Error(result);
			}
			catch (final Exception e)
			{
				System.out.println("...G_P ppp cons err2: " + e);

				e.printStackTrace();

				error = new Error(102, null);
			}

			if (error != null)
			{
				if (notify)
					this.stateListener.onError(sku, error);
			}
			else
				this.stateListener.onPurchase(sku);
		}
	}

	private boolean isConsumable(final String sku)
	{
		boolean result = false;

		try
		{
			// A null table, or a SKU missing from it, throws NullPointerException here; the
			// exception is caught, so the SKU counts as non-consumable.
			result = this.consumables.get(sku).booleanValue();
		}
		catch (final Exception e)
		{
		}

		return result;
	}

	/**
	 * Reports onError only when the result is a failure; the SKU is null when no purchase came
	 * back.
	 */
	private final void handlePurchaseFailure(final IabResult result, final Purchase purchase)
	{
		try
		{
			if (result.isFailure())
			{
				final String sku = purchase == null ? null : purchase.getSku();

				final Error error = new Error(result);

				this.stateListener.onError(sku, error);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stored format: an int count followed by each SKU in modified UTF-8, passed through
	 * PrefsCodec.encode and stored as a string under prefsName, which serves as both file name and
	 * key. Example: the list [x] gives 4 count bytes holding 1, then 2 length bytes and the byte
	 * for x, before encoding.
	 */
	private final void savePurchases()
	{
		synchronized (this.purchasedSkus)
		{
			try
			{
				final java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
				final java.io.DataOutputStream dos = new java.io.DataOutputStream(os);
				dos.writeInt(this.purchasedSkus.size());
				for (int i = 0; i < this.purchasedSkus.size(); i++)
					dos.writeUTF(this.purchasedSkus.elementAt(i));

				final String s = new String(PrefsCodec.encode(os.toByteArray()));

				final android.content.SharedPreferences prefs = this.activity.getSharedPreferences(prefsName, 0);
				final android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString(prefsName, s);
				// commit writes synchronously, so the save has finished when this call returns.
				prefsEditor.commit();
			}
			catch (final Exception e)
			{
				if (this.debugLog)
					System.out.println("G_P ssp err");

				e.printStackTrace();
			}
		}
	}

	/**
	 * Reverses savePurchases. A missing entry or an empty decoded buffer leaves the list empty,
	 * and after an exception the SKUs already read stay in the list.
	 */
	private final void loadPurchases()
	{
		synchronized (this.purchasedSkus)
		{
			try
			{
				this.purchasedSkus.clear();

				final android.content.SharedPreferences prefs = this.activity.getSharedPreferences(prefsName, 0);

				final String s = prefs.getString(prefsName, null);
				if (s != null)
				{
					final byte[] buffer = PrefsCodec.decode(s);
					if (buffer != null && buffer.length > 0)
					{
						final java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(buffer));
						final int size = dis.readInt();
						for (int i = 0; i < size; i++)
							this.purchasedSkus.addElement(dis.readUTF());
					}
				}
			}
			catch (final Exception e)
			{
				if (this.debugLog)
					System.out.println("G_P lpp err");
			}
		}
	}

	/**
	 * Empties the owned list and persists the empty state under the same lock.
	 */
	final void clearPurchases()
	{
		synchronized (this.purchasedSkus)
		{
			this.purchasedSkus.clear();

			savePurchases();
		}
	}
}
