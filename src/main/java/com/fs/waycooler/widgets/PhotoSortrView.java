/*
 * Draws the shared sticker lists and turns touch gestures into changes to them. One finger drags
 * the topmost sticker under it. A second finger scales that sticker by the change in distance
 * between the fingers and turns it by the change in their angle. Stickers with loggedState true
 * are skipped in drawing and hit-testing until the view has a size, when placeNewImages centres
 * them. Touching a sticker also selects it, which shows CollageActivity's menu bar and hides the
 * other controls.
 */
package com.fs.waycooler.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fs.waycooler.CollageActivity;
import com.fs.waycooler.utils.Constant;

/**
 * Draws the stickers of Constant's seven lists and lets the user drag, scale and turn them. The
 * place, scale and angle of each sticker live in img_cx, img_cy, img_sx, img_sy and img_ag at its
 * index, so a rebuilt view shows every sticker where it was left.
 */
public class PhotoSortrView extends View {

	// index of the sticker under the first finger, -1 when none
	private int touched = -1;
	/**
	 * Finger state from the previous event, so each move applies only the change since then.
	 */
	private float lastX, lastY, lastDistance, lastAngle;

	public PhotoSortrView(Context context) {
		super(context);
	}

	public void loadImages(Context context) {
		if (Constant.DOWN_BUTTON_PRESS) {
			Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR = 0;
		}
		placeNewImages();
		invalidate();
	}

	/** A new sticker is put at the centre at its own size, unturned. */
	private void placeNewImages() {
		// Before layout the size is 0, so waiting stickers stay waiting until onSizeChanged places
		// them.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		for (int i = 0; i < Constant.IMAGES_DRB.size(); i++) {
			if (Constant.loggedState.get(i)) {
				// Example: in a 480×800 view a new sticker goes to (240, 400) with scale 1 and
				// angle 0.
				Constant.img_cx.set(i, getWidth() / 2f);
				Constant.img_cy.set(i, getHeight() / 2f);
				Constant.img_sx.set(i, 1f);
				Constant.img_sy.set(i, 1f);
				Constant.img_ag.set(i, 0f);
				Constant.loggedState.set(i, false);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		placeNewImages();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < Constant.IMAGES_DRB.size(); i++) {
			// A sticker still waiting has no position yet and is not drawn.
			if (Constant.loggedState.get(i)) {
				continue;
			}
			Drawable d = Constant.IMAGES_DRB.get(i);
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			canvas.save();
			// The order matters: translate, then rotate, then scale means the sticker is scaled
			// and turned about its own centre. imageAt undoes the steps in reverse.
			canvas.translate(Constant.img_cx.get(i), Constant.img_cy.get(i));
			canvas.rotate((float) Math.toDegrees(Constant.img_ag.get(i)));
			canvas.scale(Constant.img_sx.get(i), Constant.img_sy.get(i));
			// The bounds are centred on the origin, and for odd sizes the right or bottom side
			// takes the extra pixel. For example, width 101 gives -50 to 51.
			d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
			d.draw(canvas);
			canvas.restore();
		}
	}

	/** The topmost sticker under the point, or -1. */
	private int imageAt(float x, float y) {
		// Scanning from the end finds the last-drawn, topmost sticker first.
		for (int i = Constant.IMAGES_DRB.size() - 1; i >= 0; i--) {
			if (Constant.loggedState.get(i)) {
				continue;
			}
			Drawable d = Constant.IMAGES_DRB.get(i);
			double dx = x - Constant.img_cx.get(i), dy = y - Constant.img_cy.get(i);
			double angle = Constant.img_ag.get(i);
			// The touch point is moved into the sticker's own frame by undoing the translation,
			// then the rotation, then the scale. Example: centre (100,100), angle 0 and scale 2
			// with a touch at (150,100) give localX 25, which is inside a drawable 60 wide because
			// 25 ≤ 30.
			double localX = (dx * Math.cos(angle) + dy * Math.sin(angle)) / Constant.img_sx.get(i);
			double localY = (dy * Math.cos(angle) - dx * Math.sin(angle)) / Constant.img_sy.get(i);
			if (Math.abs(localX) <= d.getIntrinsicWidth() / 2.0
					&& Math.abs(localY) <= d.getIntrinsicHeight() / 2.0) {
				return i;
			}
		}
		return -1;
	}

	private void select(int index) {
		Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR = index;
		// These are static views of CollageActivity and must exist before the first touch.
		CollageActivity.menubar.setVisibility(LinearLayout.VISIBLE);
		CollageActivity.new_image.setVisibility(LinearLayout.GONE);
		CollageActivity.save.setVisibility(LinearLayout.GONE);
		CollageActivity.cat.setVisibility(LinearLayout.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touched = imageAt(event.getX(), event.getY());
			if (touched < 0) {
				// Returning false for a down event that misses every sticker means this view
				// receives none of the gesture's later events.
				return false;
			}
			select(touched);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Sets the pinch baseline. Only the first two pointers are used, however many are
			// down.
			lastDistance = distance(event);
			lastAngle = angle(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays goes on dragging.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stays);
			lastY = event.getY(stays);
			break;
		case MotionEvent.ACTION_MOVE:
			if (touched < 0) {
				break;
			}
			if (event.getPointerCount() == 1) {
				Constant.img_cx.set(touched, Constant.img_cx.get(touched) + event.getX() - lastX);
				Constant.img_cy.set(touched, Constant.img_cy.get(touched) + event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			} else {
				float distance = distance(event), angle = angle(event);
				// Two fingers on the same spot give a zero baseline, so scaling waits for a
				// nonzero distance. Example: fingers 100 apart moving to 150 multiply both scales
				// by 1.5.
				if (lastDistance > 0) {
					Constant.img_sx.set(touched, Constant.img_sx.get(touched) * distance / lastDistance);
					Constant.img_sy.set(touched, Constant.img_sy.get(touched) * distance / lastDistance);
				}
				// The turn is the change in the angle of the line from the first finger to the
				// second, in radians, which is the unit img_ag stores.
				Constant.img_ag.set(touched, Constant.img_ag.get(touched) + angle - lastAngle);
				lastDistance = distance;
				lastAngle = angle;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Ends the gesture, so a later move without a new down event changes nothing.
			touched = -1;
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static float angle(MotionEvent event) {
		return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
	}
}
