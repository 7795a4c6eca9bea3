/*
 * Holds the helpers that the test classes share, all static, so that every step goes through the
 * app's real screens. Each action is followed by idle(), which runs the work the app posted to the
 * paused main looper before the caller asserts anything. collage() must come first: it seeds
 * Constant.bitmap, which CollageActivity shows, and builds the activity. The other helpers then
 * click, pick stickers, open the share sheet or send touches to that activity.
 */
package com.fs.waycooler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fs.waycooler.utils.Constant;
import com.fs.waycooler.widgets.PhotoSortrView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Helpers the tests share: a collage with a photo, stickers picked through the real screens, touches. */
class Screens {

	static void idle() {
		// Runs every task queued on the main looper, including ones whose delay has already
		// passed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that comes back from other threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls at most 200 times with 25 ms sleeps, about five seconds. It idles the looper each
		// time so that results posted back from other threads get run. The final assert makes a
		// timeout fail the test rather than fall through.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(condition.call());
	}

	static CollageActivity collage() {
		// This opaque 200 by 300 bitmap plays the photo. It is set before the activity is built
		// because the activity displays Constant.bitmap itself.
		Constant.bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		Constant.bitmap.eraseColor(0xFF336699);
		CollageActivity collage = Robolectric.buildActivity(CollageActivity.class).setup().get();
		idle();
		return collage;
	}

	/** Picks a sticker as the user would: img_cat, then the picker's answer. */
	static void addSticker(CollageActivity collage, int drawable) {
		collage.findViewById(R.id.img_cat).performClick();
		Intent picker = shadowOf(collage).getNextStartedActivityForResult().intent;
		// The picker is never really started. Its result, the drawable's resource id under
		// "IMAGE", goes straight back to the collage.
		shadowOf(collage).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("IMAGE", drawable));
		idle();
	}

	static PhotoSortrView overlays(Activity collage) {
		// The overlay view is taken as the frame's first child, and the cast fails if anything
		// else sits there.
		return (PhotoSortrView) ((FrameLayout) collage.findViewById(R.id.frame)).getChildAt(0);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Opens the share sheet and taps one of its entries. */
	static Dialog share(CollageActivity collage, int entry) {
		click(collage, R.id.img_save);
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(entry).performClick();
		idle();
		return sheet;
	}

	/** A touch event with one pointer per x, y pair. */
	static boolean touch(View view, int action, float... xy) {
		// An odd-length xy array drops its last value. Pointer ids run from 0 to count - 1,
		// matching their indexes.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both down time and event time are 0, meta and button state are 0, precision is 1, and
		// device, edge flags, source and flags are 0. The result is whether the view consumed the
		// event.
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
