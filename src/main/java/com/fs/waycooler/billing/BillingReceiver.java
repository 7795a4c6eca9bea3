/*
 * Routes the store's two billing broadcasts. A notification id becomes a purchase-information
 * request, and the signed data that answers it goes to BillingHelper.verifyPurchase. Any other
 * action is ignored.
 */
package com.fs.waycooler.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the store's broadcasts and hands them to BillingHelper.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BillingHelper.IN_APP_NOTIFY.equals(action)) {
			BillingHelper.getPurchaseInformation(new String[] { intent.getStringExtra("notification_id") });
		} else if (BillingHelper.PURCHASE_STATE_CHANGED.equals(action)) {
			BillingHelper.verifyPurchase(intent.getStringExtra("inapp_signed_data"));
		}
	}
}
