/*
 * Lists the sticker packs and some link buttons. A pack tap opens StickerActivity with the pack's
 * image prefix and image count, and a sticker chosen there is passed back to this activity's own
 * caller. The close result from StickerActivity closes this screen as well, while back leaves it
 * open.
 */
package com.fs.waycooler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fs.waycooler.utils.AppUtils;
import com.fs.waycooler.utils.Constant;

/**
 * This class is responsible to render the List All Sticker Packages available in app.
 *
 */
public class StickerPackagesActivity extends Activity implements View.OnClickListener{

	/**
	 * Request code matched in onActivityResult to recognise replies from StickerActivity.
	 */
	private static final int REQUEST_CODE_STICKER_ACTIVITY = 20;
	private final static String tag = "StickerPackagesActivity";

	Button close;
	Context context = null;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_packages);
		

		context = this;

		
		initControls();

	}

	 
	@Override
	protected void onStop() {
		super.onStop();
	}

	

	private void initControls() {
		
		
		close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
	}

	
	/**
	 * Maps the tapped view's id to a pack prefix and its number of images; the count must match
	 * the drawables named prefix1 to prefixN that StickerActivity looks up.
	 */
	@Override
	public void onClick(View v) {
		
		String stickerPackageImageNamePrefix = "";
		int imagesPerSet = 0;
		boolean goToSticker = false;
		
		switch (v.getId()) 
		{
		case R.id.sticker_set_1: stickerPackageImageNamePrefix = Constant.STICKER_SET_1_IMAGE_PREFIX; imagesPerSet = 38; goToSticker = true; break;
		case R.id.sticker_set_2: stickerPackageImageNamePrefix = Constant.STICKER_SET_2_IMAGE_PREFIX; imagesPerSet = 10; goToSticker = true; break;
		case R.id.sticker_set_3: stickerPackageImageNamePrefix = Constant.STICKER_SET_3_IMAGE_PREFIX; imagesPerSet = 8; goToSticker = true; break;
		case R.id.sticker_set_4: stickerPackageImageNamePrefix = Constant.STICKER_SET_4_IMAGE_PREFIX; imagesPerSet = 14; goToSticker = true; break;
		case R.id.sticker_set_5: stickerPackageImageNamePrefix = Constant.STICKER_SET_5_IMAGE_PREFIX; imagesPerSet = 22; goToSticker = true; break;
		case R.id.sticker_set_6: stickerPackageImageNamePrefix = Constant.STICKER_SET_6_IMAGE_PREFIX; imagesPerSet = 22; goToSticker = true; break;
		case R.id.sticker_set_7: stickerPackageImageNamePrefix = Constant.STICKER_SET_7_IMAGE_PREFIX; imagesPerSet = 22; goToSticker = true; break;
		case R.id.sticker_set_8: stickerPackageImageNamePrefix = Constant.STICKER_SET_8_IMAGE_PREFIX; imagesPerSet = 18; goToSticker = true; break;
		case R.id.sticker_set_9: stickerPackageImageNamePrefix = Constant.STICKER_SET_9_IMAGE_PREFIX; imagesPerSet = 20; goToSticker = true; break;
		case R.id.sticker_set_10: stickerPackageImageNamePrefix = Constant.STICKER_SET_10_IMAGE_PREFIX; imagesPerSet = 20; goToSticker = true; break;
		// The buy-all entry passes the 11th prefix; StickerActivity loads no images for that
		// index, so the count of 20 is not used there.
		case R.id.buy_all: stickerPackageImageNamePrefix = Constant.STICKER_SET_11_IMAGE_PREFIX; imagesPerSet = 20; goToSticker = true; break;
		// Link buttons open a web page and leave goToSticker false, so no sticker screen starts.
		case R.id.stickerPackagesZeroFriendsStoreBtn : AppUtils.openBrowserInUrl(this, "http://www.store.example/"); break;
		case R.id.stickerPackagesTwitterBtn : AppUtils.openBrowserInUrl(this, "http://www.twitter.com/ExampleApp"); break;
		case R.id.stickerPackagesFacebookBtn : AppUtils.openBrowserInUrl(this, "https://www.facebook.com/ExampleApp"); break;
		}
		
		if (goToSticker)
		{
			Intent intent = new Intent(context,StickerActivity.class);
			intent.putExtra("Category",stickerPackageImageNamePrefix);
			intent.putExtra("Counter",imagesPerSet);
			// Started for a result, so the chosen sticker or the close code comes back to
			// onActivityResult.
			startActivityForResult(intent,REQUEST_CODE_STICKER_ACTIVITY);
		}
	}
	

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			switch (requestCode) {
			case REQUEST_CODE_STICKER_ACTIVITY:
				// RESULT_OK carries the sticker's drawable id in IMAGE, which is forwarded
				// unchanged, or 0 if the extra is absent. Result 404 finishes without a result,
				// and any other code, such as from back, keeps this list shown.
				if (resultCode == RESULT_OK) {
					int ResID = data.getIntExtra("IMAGE", 0);

					Intent returnIntent = new Intent();
					returnIntent.putExtra("IMAGE",ResID);
					setResult(RESULT_OK,returnIntent);
					finish();
				} else { if (resultCode == 404)
					finish();
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}

	
}
