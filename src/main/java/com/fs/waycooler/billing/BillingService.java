/*
 * A started service whose only job is the binding. onCreate binds to the store app's billing
 * service, and the connection hands its interface to BillingHelper. A lost connection clears the
 * interface, and destroying the service unbinds it. Nothing binds to this service itself, so
 * onBind returns null.
 */
package com.fs.waycooler.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds to the store's in-app billing service and hands it to BillingHelper.
 */
public class BillingService extends Service implements ServiceConnection {

	private static final String tag = "BillingService";

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		// Setting the package limits the bind to the store app.
		intent.setPackage("com.android.vending");
		if (!bindService(intent, this, BIND_AUTO_CREATE)) {
			Log.w(tag, "The store's billing service could not be bound");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(tag, "Market billing service connected");
		BillingHelper.instantiateHelper(getBaseContext(), IMarketBillingService.Stub.asInterface(service));
	}

	public void onServiceDisconnected(ComponentName name) {
		BillingHelper.stopService();
	}

	@Override
	public void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}
}
