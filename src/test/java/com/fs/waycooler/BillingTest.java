/*
 * Runs StickerActivity under Robolectric with a StandInMarket bound to the intent the store's
 * billing service is bound with. The tests check each purchase flow through the pack's cover view
 * and the flags that Databasehelper stores. Setup clears FIRST_TIME_INSTALL_FLAG, so only the test
 * that sets it again opens a pack with the flag set.
 */
package com.fs.waycooler;

import static com.fs.waycooler.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.android.vending.billing.StandInMarket;
import com.fs.waycooler.billing.BillingService;
import com.fs.waycooler.db.Databasehelper;
import com.fs.waycooler.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Product id of the pack the tests buy; the tests open it through STICKER_SET_6_IMAGE_PREFIX
	 * and read it as flag 6.
	 */
	private static final String MANPACK = "com.99centbrains.waycooler.sticker_set_2";
	private Application app;
	private StandInMarket store;

	@Before
	public void bindTheStandInStore() {
		app = RuntimeEnvironment.getApplication();
		store = new StandInMarket(app);
		// Same action and package as the intent BillingService.onCreate builds, so its bindService
		// call reaches this store.
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "StandInMarket"), store);
		// Cleared so that opening a pack happens with the flag false, as in every test except
		// firstPackOpenedRestoresPurchases.
		Constant.FIRST_TIME_INSTALL_FLAG = false;
	}

	/** Opens a pack and starts the billing service as Android would. */
	private StickerActivity open(String prefix) {
		// The Category extra chooses the pack by its drawable prefix.
		StickerActivity pack = Robolectric.buildActivity(StickerActivity.class,
				new Intent().putExtra("Category", prefix).putExtra("Counter", 22)).setup().get();
		// Robolectric records a started service instead of running it. So the test checks that the
		// start happened and then creates the service by hand, and its onCreate does the binding.
		assertEquals(BillingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(BillingService.class).create();
		idle();
		return pack;
	}

	private int flag(int set) {
		// Reads the flag through a fresh helper, so the test sees what the database holds rather
		// than what the screen shows.
		Databasehelper db = new Databasehelper(app);
		db.openDataBase();
		Cursor c = db.getPurchageFlag("STICKER_SET_" + set);
		c.moveToFirst();
		int flag = c.getInt(0);
		c.close();
		db.close();
		return flag;
	}

	@Test
	public void unpaidPurchaseLeavesThePackLocked() {
		StickerActivity pack = open(Constant.STICKER_SET_6_IMAGE_PREFIX);
		click(pack, R.id.pay);
		assertEquals(View.VISIBLE, pack.findViewById(R.id.cover).getVisibility());
		// 0 means locked. Set 6 comes after the four free packs, so it starts at 0.
		assertEquals(0, flag(6));
	}

	@Test
	public void paidPurchaseUnlocksThePack() {
		store.markPaid(MANPACK);
		StickerActivity pack = open(Constant.STICKER_SET_6_IMAGE_PREFIX);
		click(pack, R.id.pay);
		assertEquals(View.GONE, pack.findViewById(R.id.cover).getVisibility());
		assertEquals(1, flag(6));
		// Only the bought pack is unlocked, and the next set, 7, stays 0.
		assertEquals(0, flag(7));
		((GridView) pack.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// With the pack unlocked, clicking the first grid item returns its drawable id in the
		// IMAGE extra.
		assertEquals(R.drawable.i_wc_iap_manpack_1, shadowOf(pack).getResultIntent().getIntExtra("IMAGE", 0));
	}

	@Test
	public void paidBuyAllUnlocksEveryPack() {
		store.markPaid("com.99centbrains.waycooler.buy_all");
		StickerActivity pack = open(Constant.STICKER_SET_11_IMAGE_PREFIX);
		click(pack, R.id.pay);
		// Sets 1 to 10 must all read 1. Set 11 is the buy-all entry itself and is not checked.
		for (int set = 1; set <= 10; set++) {
			assertEquals(1, flag(set));
		}
	}

	@Test
	public void buyWithoutNetworkSaysSo() {
		StickerActivity pack = open(Constant.STICKER_SET_6_IMAGE_PREFIX);
		// With no active network, the pay click must end in this toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(pack, R.id.pay);
		assertEquals("No network!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstPackOpenedRestoresPurchases() {
		Constant.FIRST_TIME_INSTALL_FLAG = true;
		store.markPaid(MANPACK);
		StickerActivity pack = open(Constant.STICKER_SET_6_IMAGE_PREFIX);
		assertEquals(View.VISIBLE, pack.findViewById(R.id.cover).getVisibility());
		// The cover is still shown right after opening. It is expected to go only after the main
		// looper has run for two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, pack.findViewById(R.id.cover).getVisibility());
		assertEquals(1, flag(6));
		assertFalse(Constant.FIRST_TIME_INSTALL_FLAG);
	}

	@Test
	public void answerWithANonceNeverSentIsRefused() {
		StickerActivity pack = open(Constant.STICKER_SET_6_IMAGE_PREFIX);
		// A hand-made answer with a fixed nonce that did not come from generateNonce, so the pack
		// must stay locked.
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName())
				.putExtra("inapp_signed_data", "{\"nonce\":42,\"orders\":[{\"productId\":\"" + MANPACK
						+ "\",\"purchaseState\":0}]}"));
		idle();
		assertEquals(View.VISIBLE, pack.findViewById(R.id.cover).getVisibility());
		assertEquals(0, flag(6));
	}
}
