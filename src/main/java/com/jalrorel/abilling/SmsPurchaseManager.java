/*
 * Drives SMS-based purchases: addPurchase checks a product id and posts a purchase dialog to the
 * UI thread, and the SMS send result comes back through onMessageSendResult carrying a
 * PurchaseInfo. A successful send is either reported at once or, for products that ask for it,
 * confirmed online by fetching a number from a URL and comparing it with the product's expected
 * CRC. Failures open dialogs (an error message, or retry and cancel) whose listeners report back
 * through purchaseEventListener. start must be called first, or addPurchase and result handling do
 * nothing.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.jalrorel.hcsdk.Game;

public class SmsPurchaseManager implements IPurchaseManager, SmsHandler.OnMessageSendResultListener
{
	/**
	 * Per-purchase record passed as userData through SMS sending and on into the retry and cancel
	 * dialog listeners.
	 */
	class PurchaseInfo
	{
		public PurchaseInfo(SmsProductId smsProdId, int smsProdQty, String smsPurchaseId)
		{
			prodId = smsProdId;
			quantity = smsProdQty;
			purchaseId = smsPurchaseId;
		}

		public final SmsProductId prodId;
		public int quantity;
		public String purchaseId;
	}

	/**
	 * Gate for addPurchase and onMessageSendResult; start sets it and stop clears it.
	 */
	private boolean isStarted = false;
	IPurchaseEventListener purchaseEventListener;

	@Override
	public boolean addPurchase(String smsProdId, int quantity)
	{
		if (!isStarted)
		{
			Log.e(getClass().getName(), "Call addPurchase while Sms purchase manager is not started");
			return false;
		}

		Log.e(getClass().getName(), "addPurchase prodId:\n" + smsProdId + "\n\n");
		SmsProductId prodId = new SmsProductId(smsProdId);
		if (!prodId.isValid())
		{
			Log.e(getClass().getName(), "addPurchase prodId is not valid\n"  + smsProdId);
			return false;
		}

		Activity currentActivity = Game.getActivity();
		// True means only that the dialog was queued on the UI thread, not that anything was
		// bought.
		currentActivity.runOnUiThread(new SmsPurchaseDialogRunnable(this, currentActivity, prodId, quantity));
		return true;
	}

	@Override
	public void onMessageSendResult(boolean success, Object userData)
	{
		Log.e(getClass().getName(), "onMessageSendResult 0");
		if (!isStarted)
		{
			Log.w(getClass().getName(), "Get a purchase event notification on stopped purchase manager");
			return;
		}

		// userData must be the PurchaseInfo attached when the SMS was sent; any other type throws
		// ClassCastException here.
		PurchaseInfo purchaseInfo = (PurchaseInfo) userData;
		if (success)
		{
			if (purchaseInfo.prodId.useOnlineConfirmation())
				onlineConfirm(purchaseInfo);
			else
			{
				Log.e(getClass().getName(), "onMessageSendResult 1");
				purchaseEventListener.handlePurchaseEvent(
						1,
						purchaseInfo.prodId.productId,
						purchaseInfo.quantity,
						1,
						purchaseInfo.purchaseId);
			}
		}
		else
		{
			Log.e(getClass().getName(), "onMessageSendResult 2");
			showErrorDialog(purchaseInfo.prodId.guiError);

			purchaseEventListener.handlePurchaseEvent(
					1,
					purchaseInfo.prodId.productId,
					purchaseInfo.quantity,
					2,
					purchaseInfo.purchaseId);
		}
	}

	@Override
	public boolean start(IPurchaseEventListener eventListener, String secret, String lang)
	{
		// The secret and language are ignored, and start always succeeds and returns true.
		purchaseEventListener = eventListener;

		isStarted = true;
		return isStarted;
	}

	@Override
	public void stop()
	{
		isStarted = false;
	}

	@Override
	public boolean isStarted()
	{
		return isStarted;
	}

	/**
	 * Ignored: this manager keeps no transaction state to release.
	 */
	@Override
	public void finishTransaction(Object transaction)
	{
	}

	/**
	 * Any exception outside the per-attempt handler, such as one thrown while building the dialog,
	 * is swallowed without notice.
	 */
	void onlineConfirm(PurchaseInfo purchaseInfo)
	{
		String serverAnswer = null;
		boolean makePurchase = false;

		SmsProductId prodId = purchaseInfo.prodId;
		try
		{
			// up to three attempts to get the confirmation CRC from the server
			for (int i = 0; i < 3; i++)
			{
				byte[] answerBytes = null;
				try
				{
					answerBytes = onlineRequest(prodId.smsConfirmOnlineURL);
					// A null answer makes new String throw, and a non-numeric body or CRC throws
					// NumberFormatException; both are caught below and count as a failed attempt.
					// Example: body "12345" against CRC "12345" matches and reports status 1.
					long answerNumber = Long.parseLong(new String(answerBytes));
					long prodIdCRC = Long.parseLong(prodId.smsConfirmOnlineCRC);

					Log.v(getClass().getName(), "Server CRC = " + answerNumber + "; CRC = " + prodIdCRC + ";");

					if (answerNumber == prodIdCRC)
					{
						try
						{
							purchaseEventListener.handlePurchaseEvent(
									1,
									purchaseInfo.prodId.productId,
									purchaseInfo.quantity,
									1,
									purchaseInfo.purchaseId);
							makePurchase = true;
							break;
						}
						catch (Exception e)
						{
						};
						makePurchase = true;
					}
				}
				catch (Exception e)
				{
				};

				// Only the last attempt's text survives: no bytes gives the connection-failure
				// message, and bytes that did not match give the confirmation-failure message.
				if (answerBytes == null)
					serverAnswer = prodId.smsConfirmOnlineConnFailText + " " + prodId.smsConfirmOnlineTryAgainText;
				else
					serverAnswer = prodId.smsConfirmOnlineFailText + " " + prodId.smsConfirmOnlineTryAgainText;
			};

			// After three failed attempts the user chooses retry, which reruns onlineConfirm, or
			// cancel, which reports status 2.
			if (!makePurchase)
			{
				Activity currentActivity = Game.getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
				builder.setTitle(prodId.guiTitle);
				builder.setMessage(serverAnswer)
					.setCancelable(false)
					.setOnKeyListener(new SearchKeyDialogListener(this))
					.setPositiveButton(prodId.guiYesNo[0], new PurchaseRetryListener(this, purchaseInfo))
					.setNegativeButton(prodId.guiYesNo[1], new PurchaseCancelListener(this, purchaseInfo));

				builder.create().show();
			}
		}
		catch (Exception e)
		{
		};
	}

	/**
	 * Returns the response body of a request to the URL, or null on a non-200 status or any
	 * IOException. getResponseCode already sends the request, so the later connect call changes
	 * nothing. The body is read in one call of as many bytes as available() reports.
	 */
	byte[] onlineRequest(String smsConfirmOnlineURL)
	{
		try
		{
			java.net.URL url = new java.net.URL(smsConfirmOnlineURL);

			Log.v(getClass().getName(), "Performe http request ....");

			java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection)url.openConnection();
			if (urlConnection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK)
			{
				Log.v(getClass().getName(), ".... responseCode = HTTP_OK");
				urlConnection.connect();

				java.io.InputStream is = urlConnection.getInputStream();
				int contentLength = is.available();

				if (contentLength < 0)
				{
					java.io.ByteArrayOutputStream bs = new java.io.ByteArrayOutputStream();
					java.io.DataOutputStream ds = new java.io.DataOutputStream(bs);

					int ch;
					while ((ch = is.read()) >= 0)
						ds.write(ch);

					return bs.toByteArray();
				}
				else if (contentLength >= 0)
				{
					byte[] raw = new byte[contentLength];

					is.read(raw, 0, contentLength);
					return raw;
				}
			}
			else
			{
				Log.v(getClass().getName(), ".... responseCode = ERROR");
			}
		}
		catch (java.io.IOException e)
		{
		}

		return null;
	}

	/**
	 * Can be called from any thread, because the dialog is built later inside
	 * ErrorMessageRunnable.run on the UI thread.
	 */
	void showErrorDialog(String errorText)
	{
		Activity currentActivity = Game.getActivity();
		currentActivity.runOnUiThread(new ErrorMessageRunnable(this, currentActivity, errorText));
	}
}
