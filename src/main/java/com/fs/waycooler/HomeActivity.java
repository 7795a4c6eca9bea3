/*
 * Lets the user pick an image with the system's content chooser, decodes it into the shared
 * Constant.bitmap and then opens CollageActivity. The photo travels only through Constant.bitmap,
 * because the intent that opens the collage carries no extras.
 */
package com.fs.waycooler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.fs.waycooler.utils.Constant;

import java.io.InputStream;

/**
 * The start: asks for a photo and opens the collage with it.
 */
public class HomeActivity extends Activity {

	/**
	 * onActivityResult uses this code to match the picker's answer to this request and ignores any
	 * other code.
	 */
	private static final int REQUEST_CODE_PICK_PHOTO = 1;
	private final static String tag = "HomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		findViewById(R.id.img_photo_icon).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the pick is cancelled or no result intent comes back, nothing happens and the home
		// screen stays.
		if (requestCode == REQUEST_CODE_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				Constant.bitmap = BitmapFactory.decodeStream(in);
				in.close();
				startActivity(new Intent(this, CollageActivity.class));
			} catch (Exception e) {
				Log.e(tag, "The photo could not be read " + e);
			}
		}
	}
}
