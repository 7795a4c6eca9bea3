/*
 * Keeps a process-wide set of the nonces handed out by generateNonce. It turns a
 * PURCHASE_STATE_CHANGED JSON answer into VerifiedPurchase objects only when the answer's nonce is
 * in that set. The nonce is removed on its first match, so a replayed answer fails. Both methods
 * lock the same set, so they can run on different threads.
 */
package com.fs.waycooler.billing;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the store's answers: an answer must carry a nonce that this app sent, and each nonce is
 * taken once. The app ships no key, so the signature is not checked.
 */
public class BillingSecurity {

	private static final String tag = "BillingSecurity";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Holds the nonces that were sent and not yet answered. The set is lost when the process ends,
	 * so an answer to a request made in an earlier process is refused.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public int purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;

		/** The store's purchase states are 0 purchased, 1 cancelled and 2 refunded. */
		public boolean isPurchased() {
			return purchaseState == 0;
		}

		@Override
		public String toString() {
			return "VerifiedPurchase [purchaseState=" + purchaseState + ", productId=" + productId
					+ ", orderId=" + orderId + "]";
		}
	}

	public static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (sKnownNonces) {
			sKnownNonces.add(nonce);
		}
		return nonce;
	}

	/** The orders of a PURCHASE_STATE_CHANGED answer, or null when it is refused. */
	public static ArrayList<VerifiedPurchase> verifyPurchase(JSONObject json) throws JSONException {
		// optLong gives 0 when the answer has no nonce, and 0 passes only if it was generated and
		// has not been used yet.
		long nonce = json.optLong("nonce");
		synchronized (sKnownNonces) {
			if (!sKnownNonces.remove(nonce)) {
				Log.w(tag, "Nonce not found: " + nonce);
				return null;
			}
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		JSONArray orders = json.optJSONArray("orders");
		// An answer without an orders array still uses up its nonce and returns an empty list, not
		// null.
		for (int i = 0; orders != null && i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			VerifiedPurchase purchase = new VerifiedPurchase();
			// purchaseState and productId are required, so if one is missing a JSONException is
			// thrown after the nonce has already been removed.
			purchase.purchaseState = order.getInt("purchaseState");
			purchase.productId = order.getString("productId");
			purchase.orderId = order.optString("orderId", null);
			purchase.notificationId = order.optString("notificationId", null);
			purchases.add(purchase);
		}
		return purchases;
	}
}
