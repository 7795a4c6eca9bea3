/*
 * Posts the given request bundle to Facebook and reports the outcome as a toast. When there is no
 * valid session, it first runs the SDK's sign-in. The Facebook object is static, so a session made
 * through one instance serves every later instance. The network call runs on its own thread, and
 * the toast is posted back to the main looper.
 */
package com.fs.waycooler.extra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Facebook;

/**
 * Signs in to Facebook when there is no valid session and posts the request it is given.
 */
public class PostFaceBook {

	private static final String tag = "PostFaceBook";
	// The deployer's own Facebook app id.
	private static final String APP_ID = "";
	private static final String[] PERMISSIONS = { "publish_stream" };
	private static final Facebook mFacebook = new Facebook(APP_ID);

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public PostFaceBook(Context context) {
		mContext = context;
	}

	public void openFaceBook(final Bundle params) {
		if (mFacebook.isSessionValid()) {
			post(params);
		} else {
			// The cast needs the context to be an Activity. The post runs only from onComplete,
			// after the sign-in finishes.
			mFacebook.authorize((Activity) mContext, PERMISSIONS, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					post(params);
				}
			});
		}
	}

	private void post(final Bundle params) {
		new Thread() {
			public void run() {
				String message = "Facebook post failed";
				try {
					String response = mFacebook.request(params);
					// Any answer that contains "error" anywhere counts as a failure and keeps the
					// failure message.
					if (!response.contains("error")) {
						message = "Photo posted to Facebook!";
					}
				} catch (Exception e) {
					Log.e(tag, "Post failed " + e);
				}
				final String text = message;
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
