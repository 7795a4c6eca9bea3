/*
 * Robolectric tests that drive the collage screen through real clicks and touch events and check
 * the outcome in the static state that CollageActivity and Constant share. Constant holds one
 * parallel list per sticker property (drawable, logged state, centre x and y, scale x and y,
 * angle), so each index is one sticker. CollageActivity exposes its menubar, save and cat views as
 * static fields. Most tests start from Screens.collage(), which seeds Constant.bitmap before the
 * activity is built, and add stickers by answering the sticker picker's result. The first test
 * instead begins on HomeActivity and follows its intents to the collage.
 */
package com.fs.waycooler;

import static com.fs.waycooler.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fs.waycooler.utils.Constant;
import com.fs.waycooler.widgets.PhotoSortrView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {

	/**
	 * Menu actions must grow, shrink or reorder all seven lists together. A list left one element
	 * longer or shorter than the others would make its index point at the wrong sticker, and this
	 * check catches that.
	 */
	private static void assertListsInStep(int size) {
		for (List<?> list : new List<?>[] { Constant.IMAGES_DRB, Constant.loggedState, Constant.img_cx,
				Constant.img_cy, Constant.img_sx, Constant.img_sy, Constant.img_ag }) {
			assertEquals(size, list.size());
		}
	}

	@Test
	public void pickedLandscapePhotoOpensTheCollageTurnedToPortrait() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The photo icon must ask for any image through ACTION_GET_CONTENT. The test checks the
		// request and then answers it itself, so no picker ever runs.
		click(home, R.id.img_photo_icon);
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File photo = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(photo);
		// The photo is 300 wide and 200 tall, which is landscape. Its file Uri comes back as the
		// pick result.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CollageActivity.class.getName(), next.getComponent().getClassName());
		CollageActivity collage = Robolectric.buildActivity(CollageActivity.class, next).setup().get();
		// The image view must show Constant.bitmap itself, not a copy. Its 200 by 300 size shows
		// that the landscape photo was turned to portrait before it reached the collage.
		Bitmap shown = ((BitmapDrawable) ((ImageView) collage.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		assertSame(Constant.bitmap, shown);
		assertEquals(200, shown.getWidth());
		assertEquals(300, shown.getHeight());
	}

	@Test
	public void touchesSelectDragScaleAndTurnTheTouchedSticker() {
		CollageActivity collage = collage();
		addSticker(collage, R.drawable.i_wc_face_1);
		addSticker(collage, R.drawable.i_wc_face_2);
		// button4 hides the menu bar that adding a sticker leaves open, as
		// menuActsOnTheSelectedSticker shows. The touches below therefore start with nothing
		// selected on screen.
		click(collage, R.id.button4);
		PhotoSortrView view = overlays(collage);
		// A newly added sticker is centred in the overlay view, so sticker 1 sits at half the
		// view's width and height.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		assertEquals(cx, Constant.img_cx.get(1), 0.01);
		assertEquals(cy, Constant.img_cy.get(1), 0.01);

		// A touch at (2, 2) misses both stickers. dispatchTouchEvent then returns false and the
		// menu bar stays hidden.
		assertFalse(touch(view, MotionEvent.ACTION_DOWN, 2, 2));
		assertEquals(View.GONE, CollageActivity.menubar.getVisibility());

		// The top sticker (index 1) is the one under the finger.
		touch(view, MotionEvent.ACTION_DOWN, cx, cy);
		// The drag moves only the touched sticker's centre, by the finger's offset of 60 and 40.
		// Sticker 0 keeps its centre at cx. On release the touched sticker becomes the selection,
		// the menu bar shows and save hides.
		touch(view, MotionEvent.ACTION_MOVE, cx + 60, cy + 40);
		touch(view, MotionEvent.ACTION_UP, cx + 60, cy + 40);
		assertEquals(1, Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
		assertEquals(View.VISIBLE, CollageActivity.menubar.getVisibility());
		assertEquals(View.GONE, CollageActivity.save.getVisibility());
		assertEquals(cx + 60, Constant.img_cx.get(1), 0.01);
		assertEquals(cy + 40, Constant.img_cy.get(1), 0.01);
		assertEquals(cx, Constant.img_cx.get(0), 0.01);

		// The sticker left behind is found again where it is.
		touch(view, MotionEvent.ACTION_DOWN, cx - 30, cy);
		// Selecting index 0 here shows that the hit test reads the centres updated by the drag,
		// since sticker 1 has moved off this point.
		touch(view, MotionEvent.ACTION_UP, cx - 30, cy);
		assertEquals(0, Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);

		// Two fingers: twice as far apart and a quarter turn.
		float bx = cx + 60, by = cy + 40;
		touch(view, MotionEvent.ACTION_DOWN, bx - 20, by);
		// The pointer index 1, shifted into the action's index bits, marks the second finger as
		// the one going down.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), bx - 20, by, bx + 20, by);
		// Worked numbers: the fingers start 40 apart along x. Moving the second finger to (bx -
		// 20, by + 80) puts it 80 straight below the first. The span doubles, giving a scale of 2,
		// and the line between the fingers turns from 0 to π/2. Sticker 0 keeps a scale of 1.
		touch(view, MotionEvent.ACTION_MOVE, bx - 20, by, bx - 20, by + 80);
		assertEquals(2, Constant.img_sx.get(1), 0.01);
		assertEquals(2, Constant.img_sy.get(1), 0.01);
		assertEquals(Math.PI / 2, Constant.img_ag.get(1), 0.01);
		assertEquals(1, Constant.img_sx.get(0), 0.01);
	}

	@Test
	public void menuActsOnTheSelectedSticker() {
		CollageActivity collage = collage();
		addSticker(collage, R.drawable.i_wc_face_1);
		addSticker(collage, R.drawable.i_wc_face_3);
		addSticker(collage, R.drawable.i_wc_face_2);
		// Stickers are added in the order face_1, face_3, face_2. The newest sticker, b at index
		// 2, is left selected.
		Drawable a = Constant.IMAGES_DRB.get(0), c = Constant.IMAGES_DRB.get(1), b = Constant.IMAGES_DRB.get(2);
		assertEquals(2, Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);

		// button2 moves the selected sticker to index 0 and the selection follows it. The touch
		// test shows that higher indexes lie on top, so index 0 is the bottom of the stack.
		click(collage, R.id.button2);
		assertListsInStep(3);
		assertArrayEquals(new Drawable[] { b, a, c }, Constant.IMAGES_DRB.toArray());
		assertEquals(0, Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);

		// button3 replaces the selected drawable with a mirrored bitmap at the same index.
		click(collage, R.id.button3);
		assertListsInStep(3);
		Bitmap before = ((BitmapDrawable) b).getBitmap();
		Bitmap after = ((BitmapDrawable) Constant.IMAGES_DRB.get(0)).getBitmap();
		// The sticker is a right triangle in the lower left: mirrored, it stands in the lower right.
		assertEquals(0, before.getPixel(69, 40) >>> 24);
		assertNotEquals(0, after.getPixel(69, 40) >>> 24);
		assertNotEquals(0, after.getPixel(before.getWidth() - 1 - 10, 70) >>> 24);

		// button1 removes the selected sticker, b at index 0, from every list and hides the menu
		// bar.
		click(collage, R.id.button1);
		assertListsInStep(2);
		assertArrayEquals(new Drawable[] { a, c }, Constant.IMAGES_DRB.toArray());
		assertEquals(View.GONE, CollageActivity.menubar.getVisibility());

		// button5 appends the drawable held in CollageActivity.d as a new last sticker, selects it
		// and shows the menu bar.
		click(collage, R.id.button5);
		assertListsInStep(3);
		assertSame(CollageActivity.d, Constant.IMAGES_DRB.get(2));
		assertEquals(2, Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
		assertEquals(View.VISIBLE, CollageActivity.menubar.getVisibility());

		// button4 changes no list. It only swaps the menu bar for the cat button.
		click(collage, R.id.button4);
		assertListsInStep(3);
		assertEquals(View.GONE, CollageActivity.menubar.getVisibility());
		assertEquals(View.VISIBLE, CollageActivity.cat.getVisibility());
	}

	@Test
	public void deleteAfterAddingTakesTheStickerJustAdded() {
		CollageActivity collage = collage();
		addSticker(collage, R.drawable.i_wc_face_1);
		Drawable first = Constant.IMAGES_DRB.get(0);
		addSticker(collage, R.drawable.i_wc_face_2);
		// Adding a sticker selects it, so the delete removes face_2 at index 1 and leaves the
		// first sticker untouched.
		click(collage, R.id.button1);
		assertEquals(1, Constant.IMAGES_DRB.size());
		assertSame(first, Constant.IMAGES_DRB.get(0));
	}

	@Test
	public void startOverAsksFirst() {
		CollageActivity collage = collage();
		addSticker(collage, R.drawable.i_wc_face_1);
		click(collage, R.id.img_new);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// In this app the positive button keeps the collage: the sticker stays and the activity
		// does not finish.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, Constant.IMAGES_DRB.size());
		assertFalse(collage.isFinishing());

		click(collage, R.id.img_new);
		// The negative button empties every sticker list, clears Constant.bitmap and finishes the
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertListsInStep(0);
		assertNull(Constant.bitmap);
		assertTrue(collage.isFinishing());
	}

	@Test
	public void startOverAsksFirstWhereTheRescanBroadcastIsRefused() throws Exception {
		CollageActivity collage = collage();
		// Android 4.4 and later refuse ACTION_MEDIA_MOUNTED from apps.
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		base.set(collage, new ContextWrapper((Context) base.get(collage)) {
			@Override
			public void sendBroadcast(Intent intent) {
				if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
					throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
				}
				super.sendBroadcast(intent);
			}
		});
		// Whatever img_new broadcasts, the refused broadcast must not stop the question dialog
		// from appearing.
		click(collage, R.id.img_new);
		assertEquals("Want to start over?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
