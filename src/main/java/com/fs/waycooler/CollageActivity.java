/*
 * Lets the user place stickers over the photo in Constant.bitmap, then save or share the combined
 * picture. Each sticker has an entry in seven index-aligned lists on Constant: the drawable, a
 * logged flag and five transform values. Every edit changes those lists, empties frame, adds a new
 * PhotoSortrView and calls loadImages on it. The sticker picker is started with request code 10,
 * and its result appends an entry. Saving draws the container view into a bitmap, writes it as a
 * JPEG through the MediaStore, and keeps the file path so later share actions in the same dialog
 * reuse it.
 */
package com.fs.waycooler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fs.waycooler.db.Databasehelper;
import com.fs.waycooler.extra.PostFaceBook;
import com.fs.waycooler.twitter.TwitterApp;
import com.fs.waycooler.twitter.TwitterImageUploadTask;
import com.fs.waycooler.utils.Constant;
import com.fs.waycooler.widgets.PhotoSortrView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

public class CollageActivity extends Activity {

	/**
	 * Root view drawn into a bitmap for the preview, the Facebook upload and the saved file, so
	 * everything inside it ends up in the image.
	 */
	FrameLayout container;
	/**
	 * Static, so these views stay reachable after the activity ends; initControls assigns them
	 * again on each onCreate.
	 */
	public static ImageView new_image, save, cat;
	public static LinearLayout menubar;
	private Button delete, down, flip, done, copy;

	/**
	 * Holds at most one PhotoSortrView; each handler calls removeAllViews before adding a fresh
	 * one.
	 */
	FrameLayout frame;
	/**
	 * The drawable last picked in onActivityResult; the copy button appends this same object
	 * again.
	 */
	public static Drawable d = null;
	Drawable LastDrawable;
	ImageView image;
	/**
	 * Stays null until a handler creates a view, so the copy button does nothing before the first
	 * sticker is added.
	 */
	PhotoSortrView overlays;

	private static final String tag = "CollageActivity";

	/**
	 * Filled from string resources in onCreate; openSaveDialog passes the first two to TwitterApp.
	 */
	public static String twitterConsumerKey;
	public static String twitterConsumerSecret;
	public static String twitpicApiKey;

	private TwitterApp mTwitter;
	private AsyncTask<URL, Integer, Long> mTwitterUploadTask;

	/**
	 * Reset to false by openSaveDialog; the first save or share sets it, so one dialog writes at
	 * most one file.
	 */
	boolean _savedFlag = false;

	/**
	 * Path returned by the last createSavedBitmap call, or null if it failed; the Twitter login
	 * listener uploads it.
	 */
	protected String mSavedImageName;

	ProgressDialog mProgressDialog = null;

	Context context = null;
	/**
	 * Read and cleared only by the done button, which then restores the selected drawable to alpha
	 * 255.
	 */
	boolean opacityClick = false;
	public Databasehelper db = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen and locked portrait, which is why initControls turns landscape photos
		// upright.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.collage);

		context = this;

		twitterConsumerKey = getString(R.string.twitter_consumer_key);
		twitterConsumerSecret = getString(R.string.twitter_secret_key);
		twitpicApiKey = getString(R.string.tweetpic_api_key);

		db = new Databasehelper(context);
		// Selection starts at index 0 because the lists are emptied on the next line.
		Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR = 0;

		// Must run before initControls so no stickers from an earlier session stay in the shared
		// lists.
		clearAll();
		initControls();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Covers both a fresh start with no photo and a return after Constant.bitmap was recycled
		// and set to null.
		if (Constant.bitmap == null) {
			finish();
		}
	}

	private void initControls() {
		container = (FrameLayout) findViewById(R.id.container);
		frame = (FrameLayout) findViewById(R.id.frame);

		image = (ImageView) findViewById(R.id.imageView1);
		// If Constant.bitmap is null, the NullPointerException is swallowed here and onResume then
		// finishes the activity.
		try {
			// A landscape bitmap is turned 90 degrees so it fits the portrait screen; for example
			// 800x600 becomes 600x800, and the new bitmap replaces the shared one.
			if (Constant.bitmap.getWidth() > Constant.bitmap.getHeight()) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Constant.bitmap = Bitmap.createBitmap(Constant.bitmap, 0, 0,
						Constant.bitmap.getWidth(), Constant.bitmap.getHeight(),
						matrix, true);
				image.setImageBitmap(Constant.bitmap);
			} else {
				image.setImageBitmap(Constant.bitmap);
			}
		} catch (Exception e) {
		}

		new_image = (ImageView) findViewById(R.id.img_new);
		save = (ImageView) findViewById(R.id.img_save);
		cat = (ImageView) findViewById(R.id.img_cat);

		menubar = (LinearLayout) findViewById(R.id.menu_items);
		// The edit bar (delete, down, flip, done, copy) stays hidden until a sticker is selected
		// or added.
		menubar.setVisibility(LinearLayout.GONE);

		delete = (Button) findViewById(R.id.button1);
		down = (Button) findViewById(R.id.button2);
		flip = (Button) findViewById(R.id.button3);
		done = (Button) findViewById(R.id.button4);
		copy = (Button) findViewById(R.id.button5);

		new_image.setOnClickListener(menuClickListener);
		save.setOnClickListener(menuClickListener);
		cat.setOnClickListener(menuClickListener);

		delete.setOnClickListener(menuClickListener);
		down.setOnClickListener(menuClickListener);
		flip.setOnClickListener(menuClickListener);
		done.setOnClickListener(menuClickListener);
		copy.setOnClickListener(menuClickListener);
	}

	/**
	 * Only MEDIA_MOUNTED counts as writable; read-only and every other state return false.
	 */
	private boolean checkExternalMedia() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageWriteable = false;
		}

		return mExternalStorageWriteable;
	}

	public void noSDcard() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("WayCooler!");
		builder.setMessage(
				"SD card not found.\nFor Saving/Sharing SD Card is required.")
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * One listener for all eight buttons. Every handler that rebuilds the overlay view also
	 * decides whether the edit bar or the three top icons are shown.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_new:
				try {
					// Asks for a rescan of external storage; any failure is only logged so the
					// dialog below still opens.
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+Environment.getExternalStorageDirectory())));
				} catch (Exception e) {
					Log.e(tag, e.getMessage());
				}
				AlertDialog.Builder alertbox = new AlertDialog.Builder(context);

				// set the message to display
				alertbox.setMessage("Want to start over?");

				// add a button for "No"
				alertbox.setPositiveButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});

				// add a button for "Yes"
				alertbox.setNegativeButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								try {
									// Clears the lists and finishes. Recycling and nulling the
									// photo makes a later onResume finish, and onDestroy's null
									// check stops a second recycle.
									clearAll();
									finish();
									if (Constant.bitmap != null) {
										Constant.bitmap.recycle();
										Constant.bitmap = null;
									}
								} catch (Exception e) {
									finish();
								}

							}
						});
				alertbox.show();
				break;
			case R.id.img_save:

				if (checkExternalMedia()) {
					if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {
						// Makes sure DCIM/Camera exists on external storage before any save path
						// runs.
						File cameraDir = new File(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath(), "/DCIM/Camera");

						if (!cameraDir.exists()) {
							cameraDir.mkdirs(); // Create DCIM/Camera directory.
						}
						// The drawing cache is turned off before openSaveDialog draws the
						// container into new bitmaps.
						container.setDrawingCacheEnabled(false);
						openSaveDialog();
					} else {
						noSDcard();
					}
				} else {
					noSDcard();
				}
				break;
			case R.id.img_cat:
				Intent tapIntent = new Intent(context,
						StickerPackagesActivity.class);
				// Request code 10 must match the check in onActivityResult, or the picked sticker
				// is ignored.
				startActivityForResult(tapIntent, 10);
				break;
			// Copy: appends d with all five transform values at 0 and selects the new last index;
			// with 3 entries, the selection becomes 3.
			case R.id.button5:
				if (overlays != null) {
					try {
						frame.removeAllViews();

						// All seven lists get one entry each, keeping them the same length so any
						// index is valid in every list.
						Constant.IMAGES_DRB.add(d);
						Constant.loggedState.add(true);

						Constant.img_cx.add((float) 0);
						Constant.img_cy.add((float) 0);
						Constant.img_sx.add((float) 0);
						Constant.img_sy.add((float) 0);
						Constant.img_ag.add((float) 0);

						Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR = Constant.IMAGES_DRB
								.size() - 1;

						// Only the down button sets this flag to true; every other rebuild clears
						// it.
						Constant.DOWN_BUTTON_PRESS = false;

						overlays = new PhotoSortrView(context);
						frame.addView(overlays);

						overlays.loadImages(context);
						menubar.setVisibility(LinearLayout.VISIBLE);

						new_image.setVisibility(LinearLayout.GONE);
						save.setVisibility(LinearLayout.GONE);
						cat.setVisibility(LinearLayout.GONE);
					} catch (OutOfMemoryError e) {
						finish();
					}
				}
				break;
			// Delete: removes the selected index from all seven lists, then returns to the top
			// icons.
			case R.id.button1: {
				frame.removeAllViews();

				try {
					// Only OutOfMemoryError is caught here, so an index outside the lists is not
					// handled by this block.
					Constant.IMAGES_DRB
							.remove(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
					Constant.loggedState
							.remove(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);

					Constant.img_cx
							.remove(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
					Constant.img_cy
							.remove(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
					Constant.img_sx
							.remove(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
					Constant.img_sy
							.remove(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
					Constant.img_ag
							.remove(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);

					overlays = new PhotoSortrView(context);
					frame.addView(overlays);

					overlays.loadImages(context);
				} catch (OutOfMemoryError e) {
					Log.e(tag, e.getMessage());
					finish();
				}
				menubar.setVisibility(LinearLayout.GONE);

				new_image.setVisibility(LinearLayout.VISIBLE);
				save.setVisibility(LinearLayout.VISIBLE);
				cat.setVisibility(LinearLayout.VISIBLE);
			}
				break;
			// Down: moves the selected entry to the head of every list; with [A, B, C] and index
			// 2, the order becomes [C, A, B].
			case R.id.button2: {
				frame.removeAllViews();

				// Get the selected image index
				int selectedImgIndex = Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR;
				Log.i(tag, "Removing the image in index " + selectedImgIndex);

				// Each value is read before removal because remove shifts the later items left;
				// selectedImgIndex is an int, so List.remove(int) removes by position.
				Drawable selected = Constant.IMAGES_DRB.get(selectedImgIndex);
				Constant.IMAGES_DRB.remove(selectedImgIndex);

				boolean loggedState = Constant.loggedState.get(selectedImgIndex);
				Constant.loggedState.remove(selectedImgIndex);

				Float imgCx = Constant.img_cx.get(selectedImgIndex);
				Float imgCy = Constant.img_cy.get(selectedImgIndex);
				Float imgSx = Constant.img_sx.get(selectedImgIndex);
				Float imgSy = Constant.img_sy.get(selectedImgIndex);
				Float imgAg = Constant.img_ag.get(selectedImgIndex);

				Constant.img_cx.remove(selectedImgIndex);
				Constant.img_cy.remove(selectedImgIndex);
				Constant.img_sx.remove(selectedImgIndex);
				Constant.img_sy.remove(selectedImgIndex);
				Constant.img_ag.remove(selectedImgIndex);

				// Re-insert the selected image at the first position
				insertItemOnPos(selected, loggedState, imgCx, imgCy, imgSx,
						imgSy, imgAg);

				try {
					Constant.DOWN_BUTTON_PRESS = true;

					overlays = new PhotoSortrView(context);
					frame.addView(overlays);

					overlays.loadImages(context);
					menubar.setVisibility(LinearLayout.VISIBLE);
				} catch (OutOfMemoryError e) {
					finish();
				}
			}
				break;
			case R.id.button4:

				frame.removeAllViews();

				// When opacityClick was set, the selected drawable's alpha goes back to fully
				// opaque before the view is rebuilt.
				if (overlays != null) {
					if (opacityClick) {
						opacityClick = false;
						Drawable img = Constant.IMAGES_DRB
								.get(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR);
						img.setAlpha(255);
					}
				}
				try {
					// DoneNotPress is set to true and the down flag is cleared before the rebuild;
					// the edit bar is then hidden.
					Constant.DoneNotPress = true;
					Constant.DOWN_BUTTON_PRESS = false;
					overlays = new PhotoSortrView(context);
					frame.addView(overlays);

					overlays.loadImages(context);

					menubar.setVisibility(LinearLayout.GONE);
				} catch (OutOfMemoryError e) {
					finish();
				}

				new_image.setVisibility(LinearLayout.VISIBLE);
				save.setVisibility(LinearLayout.VISIBLE);
				cat.setVisibility(LinearLayout.VISIBLE);
				break;

			// Flip: replaces the selected drawable with a mirrored copy; the cast assumes every
			// entry is a BitmapDrawable.
			case R.id.button3: {
				BitmapDrawable draw = null;
				opacityClick = false;
				frame.removeAllViews();
				draw = flip((BitmapDrawable) Constant.IMAGES_DRB
						.get(Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR));
				try {
					// If flip failed it has already called finish and returned null, so getBitmap
					// throws here and the catch calls finish again.
					Drawable flip_d = new BitmapDrawable(draw.getBitmap());

					Constant.IMAGES_DRB.set(
							Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR, flip_d);

					Constant.DOWN_BUTTON_PRESS = false;

					overlays = new PhotoSortrView(context);
					frame.addView(overlays);

					overlays.loadImages(context);

					menubar.setVisibility(LinearLayout.VISIBLE);
				} catch (Exception e) {
					Log.e(tag, e.getMessage());
					finish();
				} catch (OutOfMemoryError e) {
					Log.e(tag, e.getMessage());
					finish();
				}
			}
				break;

			default:
				break;
			}
		}

		// Always inserts at index 0, moving every existing entry one place to the right in all
		// seven lists together.
		private void insertItemOnPos(Drawable selected, boolean loggedState,
				Float imgCx, Float imgCy, Float imgSx, Float imgSy, Float imgAg) {
			int position = 0;

			Log.i(tag, "Inserting image in position " + position);

			Constant.IMAGES_DRB.add(position, selected);
			Constant.loggedState.add(position, loggedState);

			Constant.img_cx.add(position, imgCx);
			Constant.img_cy.add(position, imgCy);
			Constant.img_sx.add(position, imgSx);
			Constant.img_sy.add(position, imgSy);
			Constant.img_ag.add(position, imgAg);

		}
	};

	/**
	 * Empties all seven shared lists together so their lengths stay equal.
	 */
	private void clearAll() {
		Constant.IMAGES_DRB.clear();

		Constant.loggedState.clear();

		Constant.img_cx.clear();
		Constant.img_cy.clear();

		Constant.img_sx.clear();
		Constant.img_sy.clear();

		Constant.img_ag.clear();
	}

	/**
	 * preScale(-1, 1) mirrors along the x axis: on a 100-pixel-wide bitmap, the pixel at x = 0
	 * ends up at x = 99. Filtering is off, and the density is set to the default (160 dpi).
	 */
	public BitmapDrawable flip(BitmapDrawable d) {
		try {
			Matrix m = new Matrix();
			m.preScale(-1, 1);
			Bitmap src = d.getBitmap();
			Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), m, false);
			dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			return new BitmapDrawable(dst);
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
			// On any failure it logs, requests a GC and finishes, then returns null to the caller.
			System.gc();
			finish();
		} catch (OutOfMemoryError e) {
			Log.e(tag, e.getMessage());
			System.gc();
			finish();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the sticker picker that end with RESULT_OK add a sticker.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {

			try {
				// The extra is a drawable resource ID. With the default 0, getDrawable throws, and
				// the catch finishes the activity.
				int ResID = data.getIntExtra("IMAGE", 0);
				d = getResources().getDrawable(ResID);

				frame.removeAllViews();

				// Insert at the end
				Constant.IMAGES_DRB.add(d);
				Constant.loggedState.add(true);

				Constant.img_cx.add((float) 0);
				Constant.img_cy.add((float) 0);
				Constant.img_sx.add((float) 0);
				Constant.img_sy.add((float) 0);
				Constant.img_ag.add((float) 0);
				// The new sticker is selected: with 2 entries already there, it lands at index 2.
				Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR = Constant.IMAGES_DRB.size() - 1;

				Constant.DOWN_BUTTON_PRESS = false;

				overlays = new PhotoSortrView(context);
				frame.addView(overlays);

				overlays.loadImages(context);
				menubar.setVisibility(LinearLayout.VISIBLE);

				new_image.setVisibility(LinearLayout.GONE);
				save.setVisibility(LinearLayout.GONE);
				cat.setVisibility(LinearLayout.GONE);

			} catch (Exception e) {
				Log.e(tag, e.getMessage());
				finish();
			} catch (OutOfMemoryError e) {
				Log.e(tag, e.getMessage());
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super runs first and finishes the activity; the shared lists are then emptied so nothing
		// is left for the next session.
		super.onBackPressed();
		clearAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
		// Resets the shared selection and frees the photo so the next session starts clean.
		Constant.SELECTED_IMAGE_INDEX_FOR_MENUBAR = 0;
		if (Constant.bitmap != null) {
			Constant.bitmap.recycle();
			Constant.bitmap = null;
		}
	}

	public void openSaveDialog() {

		// A new TwitterApp is made each time the dialog opens; mTwLoginDialogListener receives its
		// login result.
		mTwitter = new TwitterApp(this, twitterConsumerKey,
				twitterConsumerSecret);
		mTwitter.setListener(mTwLoginDialogListener);

		_savedFlag = false;

		final Dialog saveDialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		saveDialog.setContentView(R.layout.save_collage);
		saveDialog.setCancelable(true);

		FrameLayout facebook = (FrameLayout) saveDialog
				.findViewById(R.id.facebook);
		FrameLayout twitter = (FrameLayout) saveDialog
				.findViewById(R.id.twitter);
		FrameLayout email = (FrameLayout) saveDialog.findViewById(R.id.email);
		FrameLayout save = (FrameLayout) saveDialog
				.findViewById(R.id.save_image);
		FrameLayout send_mms = (FrameLayout) saveDialog
				.findViewById(R.id.send_mms);

		// ARGB_8888 uses 4 bytes per pixel: a 720x1280 container takes about 3.7 MB for the
		// preview bitmap alone.
		Bitmap bitmap = Bitmap.createBitmap(container.getWidth(),
				container.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		container.draw(canvas);

		ImageView previewImg = (ImageView) saveDialog
				.findViewById(R.id.savePreviewImageView);

		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		bitmapDrawable.setAntiAlias(true);
		previewImg.setImageDrawable(bitmapDrawable);

		facebook.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Saves to the gallery once per dialog, then draws the container again and sends
				// it as a full-quality JPEG byte array in a photos.upload bundle to PostFaceBook.
				// Any exception finishes the activity.
				if (isNetworkAvailable()) {
					if (!_savedFlag) {
						createSavedBitmap();
						_savedFlag = true;
					}

					PostFaceBook pfb = new PostFaceBook(context);

					try {
						Bitmap bitmap = Bitmap.createBitmap(
								container.getWidth(), container.getHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						container.draw(canvas);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] data = baos.toByteArray();

						Bundle params = new Bundle();
						params.putString("method", "photos.upload");
						params.putByteArray("picture", data);
						params.putString(
								"caption",
								"Created with Jordan Sample's #waycooler app free for iOS and Android. http://collage-app.example");

						pfb.openFaceBook(params);
					} catch (Exception e) {
						Log.e("", "not converted.........");
						finish();
					}
				} else {
					Toast.makeText(context, "No network", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		twitter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (isNetworkAvailable()) {
					String savedImagePath = null;
					// createSavedBitmap also stores its result in mSavedImageName, so the login
					// listener later uploads this same path.
					if (_savedFlag) {
						savedImagePath = mSavedImageName;
					} else {
						savedImagePath = createSavedBitmap();
						_savedFlag = true;
					}

					// With a stored token the upload starts at once; otherwise onTwitterClick
					// starts authorization, and the upload waits for the listener's onComplete.
					if (mTwitter.hasAccessToken()) {
						Log.v("Twitter", "Already Connected here........");
						sendImageMethod(savedImagePath);
					} else {
						Log.v("Twitter", "GO for connect.....");
						onTwitterClick();
					}
				} else {
					noNetworkFoundDialog();
				}

			}
		});

		email.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isNetworkAvailable()) {
					String savedImagePath = null;
					if (_savedFlag) {
						savedImagePath = mSavedImageName;
					} else {
						savedImagePath = createSavedBitmap();
						_savedFlag = true;
					}

					Uri pngUri = null;
					// A null or missing path leaves pngUri null; the chooser still opens, with no
					// attachment.
					File pngDir = savedImagePath == null ? null : new File(savedImagePath);
					// Here is the exact location of the file that i want to
					// send as attachment
					if (pngDir == null || !pngDir.exists()) {
						Log.e(tag,
								"The image could not be found in the SdCard.");

					} else {
						pngUri = Uri.fromFile(pngDir);
					}

					String email_title = "Made with Jordan Sample's #Waycooler app by #samplestudio! ";

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that handle email.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, email_title);
					emailIntent.putExtra(Intent.EXTRA_STREAM, pngUri);
					emailIntent
							.putExtra(Intent.EXTRA_TEXT, "\n \n Sent from my Android");
					try {
						startActivity(Intent.createChooser(emailIntent,
								"Send mail..."));
					} catch (ActivityNotFoundException ex) {

						Log.w(tag, "Exception while sending email. " + ex);

					}
				} else {
					Toast.makeText(context, "No network", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// Saves unless an earlier share in this dialog already did; the confirmation
					// appears only if a path came back.
					if (!_savedFlag) {
						createSavedBitmap();
						_savedFlag = true;
					}
					if (mSavedImageName != null) {
						AlertForSaveImage();
					}
					saveDialog.dismiss();

				} catch (Exception e) {
					// Any exception finishes the activity; an OutOfMemoryError only closes the
					// dialog.
					finish();
				} catch (OutOfMemoryError e) {
					saveDialog.dismiss();
				}
			}
		});

		send_mms.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				saveDialog.dismiss();
			}
		});

		saveDialog.show();
		// Applied after show() so the window fills the screen.
		saveDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
	}

	private void sendImageMethod(String savedImageName) {
		// A null name, from a failed save, is only logged and no upload task is started.
		if (savedImageName != null) {
			mTwitterUploadTask = new TwitterImageUploadTask(this,
					savedImageName, mProgressDialog);
			mTwitterUploadTask.execute();
		} else {
			Log.e(tag, "The image name to share is null");
		}

	}

	private void onTwitterClick() {
		// From the Twitter button this method runs only without a token, so it goes to authorize;
		// the delete prompt is used only when a token exists.
		if (mTwitter.hasAccessToken()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Delete current Twitter connection?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mTwitter.resetAccessToken();
									Toast.makeText(context,
											"Twitter connection failed",
											Toast.LENGTH_LONG).show();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									Log.v(tag,
											"Twitter after...... connect.....");
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		} else {

			Log.v(tag, "Twitter Already Connected here........");
			mTwitter.authorize();
		}
	}

	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
		public void onComplete(String value) {
			// An empty username is shown as "No Name". The upload then uses the path stored by the
			// Twitter button before login began.
			String username = mTwitter.getUsername();
			username = (username.equals("")) ? "No Name" : username;
			Toast.makeText(context,
					"Connected to Twitter as " + username + "",
					Toast.LENGTH_LONG).show();

			Log.v("Twitter", "after...... connect.....");
			sendImageMethod(mSavedImageName);
		}

		public void onError(String value) {
			Toast.makeText(context, "Twitter connection failed",
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Any active network counts as available; whether it is actually connected is not checked.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	public static String getRealPathFromURI(Activity ctx, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };

		// managedQuery ties the cursor to this activity's lifecycle. The DATA column of the first
		// row is returned as a file path, and getColumnIndexOrThrow throws if the column is
		// absent.
		Cursor cursor = ctx.managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);

	}

	/*
	 * Stores the bitmap through the media content provider and returns the
	 * file path of the inserted image, or null on failure.
	 */
	private String insertBitmapIntoMediaContentProvider(Bitmap alteredBitmap) {
		Log.i(tag, "Inserting bitmap to External Media");
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.Images.Media.TITLE,
				"WayCooler Saved Image");
		contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "WayCooler");
		contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// DATE_TAKEN is stored in milliseconds, while DATE_MODIFIED and DATE_ADDED are divided by
		// 1000 into seconds, so 5000 ms is stored as 5.
		contentValues.put(MediaStore.Images.Media.DATE_TAKEN, Calendar
				.getInstance().getTimeInMillis());
		contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, Calendar
				.getInstance().getTimeInMillis() / 1000);
		contentValues.put(MediaStore.Images.Media.DATE_ADDED, Calendar
				.getInstance().getTimeInMillis() / 1000);
		// The row is inserted first and the JPEG is then written through its URI; if insert
		// returns null, openOutputStream throws and the method returns null.
		Uri imageFileUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
		String realPathFromURI = null;

		try {
			OutputStream imageFileOS = getContentResolver()
					.openOutputStream(imageFileUri);
			alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
					imageFileOS);
			imageFileOS.close();

			realPathFromURI = getRealPathFromURI(this, imageFileUri);

			Log.i(tag, "Imaged inserted and saved to path " + imageFileUri.getPath() + " path " + realPathFromURI);

			// The toast appears only after the write and the path lookup both succeed.
			Toast.makeText(this, "Saved!", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.v(tag, e.getMessage());
			realPathFromURI = null;
		}

		return realPathFromURI;
	}

	private String createSavedBitmap() {
		String savedPhotoName = null;
		int Counter = 0;
		try {

			// Reads the stored counter before drawing. If the read or the save fails, Counter
			// stays 0 or its read value, and the increment below still runs.
			db.openDataBase();
			// Cursor for DB query
			Cursor c = db.getImagesNameCounter();
			Counter = c.getInt(0);
			c.close();
			db.close();

			Bitmap bitmap = Bitmap.createBitmap(container.getWidth(),
					container.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			// Draws the container's current state, so the file matches what is on screen at the
			// moment of the click.
			container.draw(canvas);

			savedPhotoName = insertBitmapIntoMediaContentProvider(bitmap);
			mSavedImageName = savedPhotoName;

		} catch (Exception e) {
			finish();
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError clears the stored path, so the save button shows no confirmation
			// and the Twitter listener gets null.
			mSavedImageName = null;
		}

		// Runs after the try block whatever its outcome, storing the counter plus one; if the read
		// failed, 1 is stored.
		db.openDataBase();

		Counter++;
		db.setName(Counter);

		db.close();

		return savedPhotoName;
	}

	/**
	 * Non-cancelable confirmation; its only button closes it.
	 */
	public void AlertForSaveImage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("OMG!");
		builder.setMessage("Yo, we totally saved that graphic!")
				.setCancelable(false)
				.setNegativeButton("Thanks",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Same rescan request as in onDestroy; any failure is only logged so stopping is not
			// interrupted.
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * Shown only by the Twitter share when no active network exists; the other share options use a
	 * toast instead.
	 */
	public void noNetworkFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Sorry");
		builder.setMessage(
				"You can't send tweet right now, make sure your device has an internet connection")
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
