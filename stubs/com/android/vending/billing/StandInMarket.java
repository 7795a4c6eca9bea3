package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in of the store's billing service, for runs and tests: it answers the version 2 requests
 * and sends the store's broadcasts. Every purchase comes back cancelled (unpaid) and a restore
 * returns nothing, unless a test's own call to markPaid says otherwise.
 */
public class StandInMarket extends IMarketBillingService.Stub {

	private final Context mContext;
	private final HashSet<String> mPaid = new HashSet<String>();
	private final HashMap<String, JSONObject> mNotifications = new HashMap<String, JSONObject>();
	private int mRequestId;

	public StandInMarket(Context context) {
		mContext = context;
	}

	/** For tests: the store answers this product as paid. */
	public void markPaid(String productId) {
		mPaid.add(productId);
	}

	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", ++mRequestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				String productId = request.getString("ITEM_ID");
				String notificationId = "notification-" + mRequestId;
				mNotifications.put(notificationId, order(productId, notificationId));
				// The purchase page: once the app opens it, the store notifies the app.
				Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY")
						.setPackage(request.getString("PACKAGE_NAME"))
						.putExtra("notification_id", notificationId);
				// The purchase intent here only broadcasts IN_APP_NOTIFY, whereas the store opens
				// its checkout screen.
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(mContext, mRequestId, notify,
						PendingIntent.FLAG_IMMUTABLE));
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					if (mNotifications.containsKey(id)) {
						orders.put(mNotifications.get(id));
					}
				}
				sendPurchaseStateChanged(request, orders);
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String productId : mPaid) {
					orders.put(order(productId, null));
				}
				sendPurchaseStateChanged(request, orders);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					mNotifications.remove(id);
				}
			}
		} catch (JSONException e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}

	private JSONObject order(String productId, String notificationId) throws JSONException {
		return new JSONObject().put("productId", productId).put("orderId", "order-" + mRequestId)
				.put("notificationId", notificationId).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", mPaid.contains(productId) ? 0 : 1);
	}

	private void sendPurchaseStateChanged(Bundle request, JSONArray orders) throws JSONException {
		String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
		// The signature is always empty here, whereas the store signs inapp_signed_data with the
		// developer's key, so code that verifies signatures would reject this broadcast.
		mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.setPackage(request.getString("PACKAGE_NAME"))
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", ""));
	}
}
