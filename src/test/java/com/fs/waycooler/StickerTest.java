/*
 * Tests the sticker pack list (StickerPackagesActivity) and a pack screen (StickerActivity).
 * Activities built one by one do not pass results to each other here. So open() builds the pack
 * from the intent the list started, and answer() feeds the pack's result code and intent back to
 * the list. The collage test repeats this one level up, feeding the list's result to the collage.
 */
package com.fs.waycooler;

import static com.fs.waycooler.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.fs.waycooler.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {

	@Before
	public void noRestore() {
		// FIRST_TIME_INSTALL_FLAG is static in Constant, so it is set before every test rather
		// than left as earlier code made it.
		Constant.FIRST_TIME_INSTALL_FLAG = false;
	}

	/** Opens a pack from the pack list; returns the pack screen. */
	private static StickerActivity open(StickerPackagesActivity packages, int button) {
		click(packages, button);
		Intent intent = shadowOf(packages).getNextStartedActivityForResult().intent;
		assertEquals(StickerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
	}

	/** Hands the pack screen's answer back to the pack list. */
	private static void answer(StickerPackagesActivity packages, StickerActivity pack) {
		ShadowActivity shadow = shadowOf(pack);
		// Robolectric finds the pending request by comparing intents. A fresh intent naming
		// StickerActivity therefore stands for the one the list started for result.
		shadowOf(packages).receiveResult(new Intent(packages, StickerActivity.class), shadow.getResultCode(),
				shadow.getResultIntent());
	}

	@Test
	public void packShowsItsImagesBackKeepsTheListCloseClosesBoth() {
		StickerPackagesActivity packages = Robolectric.buildActivity(StickerPackagesActivity.class).setup().get();
		StickerActivity pack = open(packages, R.id.sticker_set_2);
		GridView grid = (GridView) pack.findViewById(R.id.gridview);
		// Pack 2 has 10 images, and the view at the last position, 9, has a drawable.
		assertEquals(10, grid.getAdapter().getCount());
		assertNotNull(((ImageView) grid.getAdapter().getView(9, null, grid)).getDrawable());

		// Back finishes only the pack. With its result handed over, the list stays open.
		click(pack, R.id.back);
		assertTrue(pack.isFinishing());
		answer(packages, pack);
		assertFalse(packages.isFinishing());

		pack = open(packages, R.id.sticker_set_4);
		assertEquals(14, ((GridView) pack.findViewById(R.id.gridview)).getAdapter().getCount());
		click(pack, R.id.close);
		// Close ends the pack with result code 404, and on receiving that code the list finishes
		// too.
		assertEquals(404, shadowOf(pack).getResultCode());
		answer(packages, pack);
		assertTrue(packages.isFinishing());
	}

	@Test
	public void tapInAFreePackAddsTheStickerToTheCollage() {
		CollageActivity collage = collage();
		click(collage, R.id.img_cat);
		Intent list = shadowOf(collage).getNextStartedActivityForResult().intent;
		StickerPackagesActivity packages = Robolectric.buildActivity(StickerPackagesActivity.class, list).setup().get();
		StickerActivity pack = open(packages, R.id.sticker_set_1);
		assertEquals(View.GONE, pack.findViewById(R.id.cover).getVisibility());
		GridView grid = (GridView) pack.findViewById(R.id.gridview);
		// Tapping position 4 of free pack 1 answers with i_wc_face_5 under "IMAGE". The list
		// finishes and passes that answer to the collage, which adds one sticker and shows the
		// menu bar.
		grid.performItemClick(null, 4, 0);
		assertEquals(R.drawable.i_wc_face_5, shadowOf(pack).getResultIntent().getIntExtra("IMAGE", 0));

		answer(packages, pack);
		assertTrue(packages.isFinishing());
		shadowOf(collage).receiveResult(list, shadowOf(packages).getResultCode(), shadowOf(packages).getResultIntent());
		idle();
		assertEquals(1, Constant.IMAGES_DRB.size());
		assertEquals(1, Constant.img_ag.size());
		assertNotNull(overlays(collage));
		assertEquals(View.VISIBLE, CollageActivity.menubar.getVisibility());
	}

	@Test
	public void lockedPackShowsItsCoverAndIgnoresTaps() {
		StickerPackagesActivity packages = Robolectric.buildActivity(StickerPackagesActivity.class).setup().get();
		StickerActivity pack = open(packages, R.id.sticker_set_7);
		assertEquals(View.VISIBLE, pack.findViewById(R.id.cover).getVisibility());
		((GridView) pack.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// In locked pack 7 a tap neither finishes the pack nor sets a result, so the code stays
		// RESULT_CANCELED.
		assertFalse(pack.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pack).getResultCode());
	}

	@Test
	public void linkButtonsOpenTheirAddresses() {
		StickerPackagesActivity packages = Robolectric.buildActivity(StickerPackagesActivity.class).setup().get();
		int[] buttons = { R.id.stickerPackagesZeroFriendsStoreBtn, R.id.stickerPackagesTwitterBtn,
				R.id.stickerPackagesFacebookBtn };
		String[] addresses = { "http://www.store.example/", "http://www.twitter.com/ExampleApp",
				"https://www.facebook.com/ExampleApp" };
		for (int i = 0; i < buttons.length; i++) {
			click(packages, buttons[i]);
			Intent view = shadowOf(packages).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(addresses[i], view.getDataString());
		}
		// Each button starts exactly one ACTION_VIEW, so once the loop ends nothing more is
		// queued.
		assertNull(shadowOf(packages).getNextStartedActivity());
	}
}
