/*
 * Sends version 2 billing requests to the store service that BillingService binds, and turns the
 * store's signed purchase answers into VerifiedPurchase lists for the screens. All state is
 * static. The service and context come from instantiateHelper, so any request made before the
 * service connects, or after stopService, is logged and dropped. A purchase runs like this:
 * requestPurchase opens the store page, then the store's IN_APP_NOTIFY broadcast makes
 * BillingReceiver call getPurchaseInformation. The PURCHASE_STATE_CHANGED answer to that reaches
 * verifyPurchase, which confirms the notifications and posts message 0 or 1 to the completed
 * handler.
 */
package com.fs.waycooler.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Talks to the store's billing service (version 2 protocol) and tells the screen that set the
 * completed handler what came back: message 0 for a purchase (latestPurchase), 1 for a restore
 * (restoredItems).
 */
public class BillingHelper {

	private static final String tag = "BillingHelper";
	static final String IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	static final String PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/**
	 * Null until the service connects and null again after it disconnects, so send checks it
	 * before every request.
	 */
	private static IMarketBillingService mService;
	private static Context mContext;
	private static Handler mCompletedHandler;
	/**
	 * Nonce of the latest restore request. verifyPurchase compares each answer's nonce with it to
	 * tell a restore from a purchase.
	 */
	private static long mRestoreNonce;

	public static BillingSecurity.VerifiedPurchase latestPurchase;
	public static ArrayList<BillingSecurity.VerifiedPurchase> restoredItems;

	static void instantiateHelper(Context context, IMarketBillingService service) {
		mContext = context;
		mService = service;
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	/** The store's answer, or null when nothing is bound or the call failed. */
	private static Bundle send(String method, Bundle request) {
		if (mService == null) {
			Log.w(tag, "No billing service for " + method);
			return null;
		}
		// Every request carries these three keys on top of the caller's own, and the caller's
		// bundle is changed in place.
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", mContext.getPackageName());
		try {
			Bundle response = mService.sendBillingRequest(request);
			Log.i(tag, method + " answered " + response.getInt("RESPONSE_CODE"));
			return response;
		} catch (Exception e) {
			Log.e(tag, method + " failed " + e);
			return null;
		}
	}

	public static boolean isBillingSupported() {
		Bundle response = send("CHECK_BILLING_SUPPORTED", new Bundle());
		// Only RESPONSE_CODE 0 counts as supported. If no service is bound or the call fails, the
		// answer is unsupported.
		return response != null && response.getInt("RESPONSE_CODE") == 0;
	}

	public static void requestPurchase(Context activityContext, String itemId) {
		Bundle request = new Bundle();
		request.putString("ITEM_ID", itemId);
		Bundle response = send("REQUEST_PURCHASE", request);
		if (response == null) {
			return;
		}
		// Sending this PendingIntent opens the store's purchase page. The result does not come
		// back here; it arrives later through the store's broadcasts.
		PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
		try {
			purchaseIntent.send(activityContext, 0, null);
		} catch (Exception e) {
			Log.e(tag, "The purchase page could not be opened " + e);
		}
	}

	public static void restoreTransactionInformation(Context context, long nonce) {
		// The nonce is stored before the request so that its answer, which comes back on a later
		// broadcast, can be matched to it. The caller must get the nonce from
		// BillingSecurity.generateNonce, or verifyPurchase refuses the answer.
		mRestoreNonce = nonce;
		Bundle request = new Bundle();
		request.putLong("NONCE", nonce);
		send("RESTORE_TRANSACTIONS", request);
	}

	static void getPurchaseInformation(String[] notifyIds) {
		Bundle request = new Bundle();
		// Each information request registers a fresh nonce, so its answer passes BillingSecurity's
		// one-time nonce check.
		request.putLong("NONCE", BillingSecurity.generateNonce());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		send("GET_PURCHASE_INFORMATION", request);
	}

	static void verifyPurchase(String signedData) {
		try {
			JSONObject answer = new JSONObject(signedData);
			ArrayList<BillingSecurity.VerifiedPurchase> purchases = BillingSecurity.verifyPurchase(answer);
			if (purchases == null) {
				Log.w(tag, "The store's answer was refused");
				return;
			}
			ArrayList<String> notifyIds = new ArrayList<String>();
			for (BillingSecurity.VerifiedPurchase purchase : purchases) {
				// Only orders that carry a notification id are confirmed back to the store.
				if (purchase.notificationId != null) {
					notifyIds.add(purchase.notificationId);
				}
			}
			if (!notifyIds.isEmpty()) {
				Bundle request = new Bundle();
				request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[0]));
				send("CONFIRM_NOTIFICATIONS", request);
			}
			int what;
			// An answer to the restore request is stored in restoredItems and reported as message
			// 1. Any other answer keeps only its first order as latestPurchase, or null for an
			// empty list, and is reported as message 0. Example: if the restore nonce is 7, an
			// answer with nonce 7 gives message 1.
			if (answer.getLong("nonce") == mRestoreNonce) {
				restoredItems = purchases;
				what = 1;
			} else {
				latestPurchase = purchases.isEmpty() ? null : purchases.get(0);
				what = 0;
			}
			// Without a handler the result is still stored in the static fields, but no screen is
			// told.
			if (mCompletedHandler != null) {
				mCompletedHandler.sendEmptyMessage(what);
			}
		} catch (JSONException e) {
			Log.e(tag, "The store's answer could not be read " + e);
		}
	}

	/**
	 * Only drops the reference. Later requests log "No billing service" and return null.
	 */
	public static void stopService() {
		mService = null;
	}
}
