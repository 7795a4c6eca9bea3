/*
 * Shows the stickers of one pack in a grid, hides them behind a cover until the pack is recorded
 * as bought, and runs in-app purchases and restores. onCreate maps the Category extra to an index
 * in databasePassingString. That same index picks the product ID in productIdsArray and the
 * database column STICKER_SET_<index+1>. Purchase and restore results arrive through
 * mTransactionHandler, which writes purchase flags to the database and lifts the cover by setting
 * paid to 1. A tap on a grid cell returns the drawable resource id to the caller only while paid
 * is 1.
 */
package com.fs.waycooler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fs.waycooler.billing.BillingHelper;
import com.fs.waycooler.billing.BillingSecurity;
import com.fs.waycooler.billing.BillingService;
import com.fs.waycooler.db.Databasehelper;
import com.fs.waycooler.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is responsible for rendering grid view of images for each sticker package
 * and handling purchase flow. 
 * When a particular image item is clicked it's resource id will be sent back to calling activity.
 *
 */
public class StickerActivity extends Activity {

	private final static String tag = "StickerActivity";
	/**
	 * Because the loop in setAllItemsAsBought runs over indexes 0 to 9, it writes columns
	 * STICKER_SET_1 to STICKER_SET_10.
	 */
	public static final int NUMBER_OF_STICKER_PACKS = 10; //number of individually bought sticker packs; it is used to
															//set all of them as bought in the DB, and a package index
															//equal to it is the "buy all" entry
	
	GridView gridview;
	/**
	 * Drawable resource ids of the pack in image order; grid position n both shows and returns
	 * thumb.get(n).
	 */
	ArrayList<Integer> thumb = new ArrayList<Integer>();
	Button back, close;
	int imageCounter;
	String imageName;
	FrameLayout cover;
	/**
	 * Set to 1 when the pack's purchase flag is set, and 0 otherwise; it decides both whether the
	 * cover is shown and whether grid taps return a sticker.
	 */
	int paid = 0;
	Context context = null;
	Databasehelper db = null;
	
	
	 public int stickerPackageIndex;
	 RelativeLayout parent;
	 Button pay;
	 
	 private static final String BUY_ALL_PRODUCT_ID = "com.99centbrains.waycooler.buy_all";
	 
	 /**
	  * Image-name prefixes; the position of the Category extra in this list becomes
	  * stickerPackageIndex, and the 11th entry (index 10) is the buy-all pack.
	  */
	 ArrayList<String> databasePassingString = new ArrayList<String>(Arrays.asList(Constant.STICKER_SET_1_IMAGE_PREFIX, Constant.STICKER_SET_2_IMAGE_PREFIX,
			Constant.STICKER_SET_3_IMAGE_PREFIX, Constant.STICKER_SET_4_IMAGE_PREFIX, Constant.STICKER_SET_5_IMAGE_PREFIX, Constant.STICKER_SET_6_IMAGE_PREFIX,
			Constant.STICKER_SET_7_IMAGE_PREFIX, Constant.STICKER_SET_8_IMAGE_PREFIX, Constant.STICKER_SET_9_IMAGE_PREFIX, Constant.STICKER_SET_10_IMAGE_PREFIX,
			Constant.STICKER_SET_11_IMAGE_PREFIX));
	 

	 /**
	  * Product IDs lined up by position with databasePassingString, so one index links a prefix,
	  * its product ID and its database column.
	  */
	 ArrayList<String> productIdsArray = new ArrayList<String>(Arrays.asList("com.99centbrains.waycooler.sticker_set_X",
			"com.99centbrains.waycooler.sticker_set_X", "com.99centbrains.waycooler.sticker_set_X",
			"com.99centbrains.waycooler.sticker_set_X", "com.99centbrains.waycooler.sticker_set_1",
			"com.99centbrains.waycooler.sticker_set_2", "com.99centbrains.waycooler.sticker_set_3",
			"com.99centbrains.waycooler.sticker_set_4", "com.99centbrains.waycooler.sticker_set_5",
			"com.99centbrains.waycooler.sticker_set_6", BUY_ALL_PRODUCT_ID));

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_pack);
		imageName =  getIntent().getStringExtra("Category");
		imageCounter = getIntent().getIntExtra("Counter", 0);

		// For the third prefix, indexOf gives 2, so this screen reads column STICKER_SET_3 and
		// buys productIdsArray.get(2).
		stickerPackageIndex = databasePassingString.indexOf(imageName);
		Log.i(tag, "The index of the sticker package is " + stickerPackageIndex);
		// The buy-all entry loads no images, so thumb stays empty and the grid shows nothing; only
		// the pay button is used on this screen.
		if (stickerPackageIndex == NUMBER_OF_STICKER_PACKS)
		{
			Button buy = (Button)findViewById(R.id.pay);
			buy.setText("Buy All $4.99");
		}
		else
		{
			parent = (RelativeLayout) findViewById(R.id.RelativeLayout1);			
			// Resource names are the prefix plus 1 to imageCounter, e.g. a Counter of 3 looks up
			// prefix1, prefix2 and prefix3; getIdentifier yields 0 for a missing name, and getView
			// skips that cell.
			for(int i = 1; i < imageCounter+1; i++ ) {
				thumb.add(this.getResources().getIdentifier(imageName+i, "drawable", getPackageName()));
			}
		}
		context = this;
		db = new Databasehelper(context);
		
		// The billing service is started and the handler registered before initControls wires the
		// pay button, so purchase results reach mTransactionHandler.
		startService(new Intent(context,
				BillingService.class));
		BillingHelper.setCompletedHandler(mTransactionHandler);
		initControls();

		
		 // The static flag is cleared before posting, so later creations skip the restore until
		 // the flag is set again; restoreTransactionInformation runs 2000 ms later with a freshly
		 // generated nonce.
		 if(Constant.FIRST_TIME_INSTALL_FLAG)
		 {
			 Log.i(tag ,"Restoring transactions");
			 Constant.FIRST_TIME_INSTALL_FLAG = false;
			
			 Handler h = new Handler();
			 final long nonce = BillingSecurity.generateNonce();
				h.postDelayed(new Runnable() 
				{

				@Override
				public void run() {							
					BillingHelper.restoreTransactionInformation(context, nonce); 						

				}
				}, 2000);
		 }
		

	}

	 
	@Override
	protected void onStop() {
		super.onStop();
	}

	

	/**
	 * Wires the buttons, reads the current pack's purchase flag and fills the grid; it needs db
	 * and stickerPackageIndex, which onCreate sets before calling it.
	 */
	private void initControls() {

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Result code 404 tells StickerPackagesActivity to close as well, whereas back
				// finishes with the default result and leaves the pack list open.
				setResult(404);
				finish();
			}
		});

		

		gridview = (GridView) findViewById(R.id.gridview);
		cover = (FrameLayout) findViewById(R.id.cover);
		pay = (Button)findViewById(R.id.pay);

		try {
			db.openDataBase();
			// The column name uses index+1, so index 0 reads STICKER_SET_1; with no row, paid
			// stays 0 and the cover is shown.
			Cursor c = db.getPurchageFlag("STICKER_SET_"
					+ String.valueOf(stickerPackageIndex + 1));

			if (c.getCount() != 0) {
				if (c.moveToFirst()) {
					paid = c.getInt(0);
				}
			}
			c.close();
			db.close();
		} catch (Exception ex) {
			Log.w(tag, "Databse error" + ex);
			finish();
		}


		if (paid == 1) {
			cover.setVisibility(View.GONE);
		} else {
			cover.setVisibility(View.VISIBLE);
		}
		
		pay.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
				callInAppPurchage();				
			}
		});
		
		// If memory runs out while the adapter is set, the error is logged and the activity is
		// asked to finish.
		try {
		gridview.setAdapter(new ImageAdapter(context));
		}
		catch(OutOfMemoryError e)
		{
			Log.e(tag, "OOM error "+e);
			finish();
		}
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				// Taps on a locked pack are ignored; once paid is 1, the tapped drawable id is
				// returned under the IMAGE extra.
				if (paid == 1) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("IMAGE", thumb.get(pos));
					setResult(RESULT_OK, returnIntent);
					finish();
				}

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(tag, "first come here update UI");
	}

	/**
	 * Adapter over thumb; getItem and getItemId are not used for lookup, since the click listener
	 * reads thumb directly by position.
	 */
	public class ImageAdapter extends BaseAdapter {
		Context mContext = null;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return thumb.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Recycled views are reused, so each call sets the bitmap again for the new position.
			if (convertView == null) {
				// if it's not recycled, create a new one
				imageView = new ImageView(mContext);

			} else {
				imageView = (ImageView) convertView;
			}
			try
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Decodes a subsampled, smaller bitmap so that a grid of many stickers takes less
				// memory.
				opt.inSampleSize = 5;
				
				Integer resId = thumb.get(position);
				// A value of 0 means getIdentifier found no drawable, and the cell gets no new
				// image.
				if(resId!=0)
				{
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, opt);
				imageView.setImageBitmap(bmp);
				}
				else
				{
					Log.e(tag, "The resource id was null");
				}
			}
			catch(OutOfMemoryError e)
			{
				Log.e(tag,"OOM Error"+ e);
				finish();
			}
			catch(Exception e)
			{
				Log.e(tag,"Exception"+ e.getMessage());
				finish();
			}
			return imageView;
		}
	}

	
	 /*
	  * Update UI after purchases have been made or restored
	  */
	 public Handler mTransactionHandler = new Handler() {

		 
			@Override
			public void handleMessage(Message msg) {
				// A what of 1 is a restore result, listed in BillingHelper.restoredItems; any
				// other value is treated as a single purchase result in
				// BillingHelper.latestPurchase.
				switch (msg.what) {
					case 1:
						/*
						 * Restore purchases 
						 */
						if(BillingHelper.restoredItems !=null && BillingHelper.restoredItems.size() > 0)
						{
							// The cover is lifted once after the loop, and only if some restored
							// product maps to the pack being shown.
							boolean currentItemShouldBecomeVisible = false;						
							
							for(BillingSecurity.VerifiedPurchase v : BillingHelper.restoredItems)
							{								
								if (BUY_ALL_PRODUCT_ID.equals(v.productId))
								{
									Log.i(tag, "Setting all items as bought ");
									setAllItemsAsBought();
								}
								else
								{
									Log.i(tag,"Setting item as bought "+v.toString());
									// A product ID maps back to a pack by position, e.g. the ID at
									// index 5 sets column STICKER_SET_6 and is compared with
									// databasePassingString.get(5).
									int index = productIdsArray.indexOf(v.productId);								
									String itemName = databasePassingString.get(index);
									setItemAsBought(index);
									if(itemName.equals(imageName))
									{
										currentItemShouldBecomeVisible = true;
									}
								}								
							}
							if(currentItemShouldBecomeVisible)
							{
								makeCurrentItemVisible();
							}
						}
						else
						{
							Log.i(tag, "Restore items is null or empty");
						}
						break;
					default:
					
						if (BillingHelper.latestPurchase != null) {
						if (BillingHelper.latestPurchase.isPurchased()) {
							Log.v(tag, "Purchase Done...");
	
							// Make the package visible after purchase finished												
							if (BUY_ALL_PRODUCT_ID.equals(BillingHelper.latestPurchase.productId))
							{
								setAllItemsAsBought();
							}
							else
							{
								int packageIndex = stickerPackageIndex;
								setItemAsBought(packageIndex);
								makeCurrentItemVisible();
							}
						} else {
							Log.e(tag,
									"Purchase FAILED!. Latest purchase isn't purchased");

						}
					} else {
						Log.e(tag, "Latest Purchase is null. FAILED!");
	
					}
				}
			}

			// Hides the cover and sets paid, so grid taps start returning images.
			private void makeCurrentItemVisible() {
				cover.setVisibility(View.GONE);
				paid = 1;
			}
		};
	
		 public void setAllItemsAsBought()
		 {
			 for(int i=0; i<NUMBER_OF_STICKER_PACKS; i++)
			{
					setItemAsBought(i);
			}
		 }

		/**
		 * Opens and closes the database on each call, so setAllItemsAsBought reopens it once for
		 * every pack.
		 */
		private void setItemAsBought(int index) {
			db.openDataBase();
			String columnName = "STICKER_SET_"
					+ String.valueOf(index + 1);
			db.setPurchageFlag(columnName);
			db.close();
		}
		 
		
	private void callInAppPurchage() 
	{
		// Without an active network, a toast is shown and no purchase starts; if billing is
		// unsupported, only a log line is written.
		if (isNetworkAvailable()) {
			
			   if (BillingHelper.isBillingSupported()) 
			   {
				   // The product ID is picked by the same index as the pack prefix, so index 10
				   // requests the buy-all product.
				   String productId = productIdsArray.get(stickerPackageIndex); 
					if (BUY_ALL_PRODUCT_ID.equals(productId))
					{
						BillingHelper.requestPurchase(context, productId);
					}
					else
					{
						BillingHelper.requestPurchase(context, productId);
					}
			      	 Log.i(tag,
			      			 "Buying Product "
			      			 + productId);
			      	 
			      } 
			   else 
			      {
			      	Log.i(tag,"Can't purchase on this device");
			      }
		} else {
			   Toast.makeText(context,"No network!!!", Toast.LENGTH_LONG).show();
			}


	}
	
	/**
	 * Any active network that ConnectivityManager reports counts as available; a null result means
	 * there is none.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return false;
		}

		return true;
	}
	 @Override
	protected void onDestroy() {
		super.onDestroy();
		 // Stops both the service started in onCreate and the helper's link to it; any failure is
		 // only logged.
		 try {
			 Log.i(tag, "Stopping Service");
			 stopService(new Intent(context,
					 BillingService.class));
			 BillingHelper.stopService();
			} catch (Exception e) {

				Log.e(tag, "Failed stoping service. " + e.getMessage());
			}         
	}
		
}
