/*
 * Holds mutable static state that screens share instead of passing it through intents. Index i
 * means the same sticker in all seven lists, so every add, remove or reorder must change all seven
 * together. PhotoSortrView draws in list order, so lower indexes lie underneath and the last
 * sticker is on top. Nothing here is synchronized.
 */
package com.fs.waycooler.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * State shared by the screens: the sticker pack prefixes, the photo being edited and the seven
 * parallel sticker lists that CollageActivity and PhotoSortrView keep in step.
 */
public class Constant {

	// Drawable name prefixes of the packs, in the order of the pack list; set 11 is the buy-all
	// entry and names no images.
	public static final String STICKER_SET_1_IMAGE_PREFIX = "i_wc_face_";
	public static final String STICKER_SET_2_IMAGE_PREFIX = "i_wc_hands_";
	public static final String STICKER_SET_3_IMAGE_PREFIX = "i_wc_shapes_";
	public static final String STICKER_SET_4_IMAGE_PREFIX = "i_wc_bonus_";
	public static final String STICKER_SET_5_IMAGE_PREFIX = "i_wc_iap_backpack_";
	public static final String STICKER_SET_6_IMAGE_PREFIX = "i_wc_iap_manpack_";
	public static final String STICKER_SET_7_IMAGE_PREFIX = "i_wc_iap_wolfpack_";
	public static final String STICKER_SET_8_IMAGE_PREFIX = "i_wc_iap_meatpack_";
	public static final String STICKER_SET_9_IMAGE_PREFIX = "i_wc_iap_jetpack_";
	public static final String STICKER_SET_10_IMAGE_PREFIX = "i_wc_iap_twopack_";
	public static final String STICKER_SET_11_IMAGE_PREFIX = "i_wc_iap_buy_all_";

	// Purchases are restored once a process, when the first pack is opened.
	public static boolean FIRST_TIME_INSTALL_FLAG = true;

	/**
	 * The photo from HomeActivity's picker. It is null until a photo is picked, and also when
	 * decoding fails.
	 */
	public static Bitmap bitmap = null;

	public static ArrayList<Drawable> IMAGES_DRB = new ArrayList<Drawable>();
	// true while a sticker waits to be placed at the centre of the view
	public static ArrayList<Boolean> loggedState = new ArrayList<Boolean>();
	/**
	 * Centre of a placed sticker in view pixels, where PhotoSortrView translates to before
	 * drawing.
	 */
	public static ArrayList<Float> img_cx = new ArrayList<Float>();
	public static ArrayList<Float> img_cy = new ArrayList<Float>();
	/**
	 * Scale factors, where 1 is the drawable's own size. A pinch multiplies both by the same
	 * ratio.
	 */
	public static ArrayList<Float> img_sx = new ArrayList<Float>();
	public static ArrayList<Float> img_sy = new ArrayList<Float>();
	// angle in radians
	public static ArrayList<Float> img_ag = new ArrayList<Float>();

	/**
	 * Index, in the sticker lists, of the sticker last selected by touch in PhotoSortrView.
	 */
	public static int SELECTED_IMAGE_INDEX_FOR_MENUBAR = 0;
	// Set by "To back": the sticker moved to index 0 stays the selected one.
	public static boolean DOWN_BUTTON_PRESS = false;
	public static boolean DoneNotPress = false;
}
