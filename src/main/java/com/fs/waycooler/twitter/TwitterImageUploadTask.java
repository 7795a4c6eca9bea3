/*
 * Posts a saved collage file to Twitter in the background. It reads the access token that
 * TwitterApp stored and builds one twitter4j configuration from that token, CollageActivity's
 * consumer keys and the TwitPic key. It uploads the file to TwitPic, then tweets MESSAGE with the
 * returned image address. A progress dialog covers the work, and the result is 1 for success or 0
 * for any failure, shown as a toast.
 */
package com.fs.waycooler.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.fs.waycooler.CollageActivity;

import java.io.File;
import java.net.URL;

import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Uploads the saved collage to TwitPic with the stored token and tweets its address.
 */
public class TwitterImageUploadTask extends AsyncTask<URL, Integer, Long> {

	private static final String tag = "TwitterImageUploadTask";
	private static final String MESSAGE = "Made with #WayCooler";

	private final Activity mActivity;
	private final String mImagePath;
	private ProgressDialog mProgressDialog;

	public TwitterImageUploadTask(Activity activity, String imagePath, ProgressDialog progressDialog) {
		mActivity = activity;
		mImagePath = imagePath;
		mProgressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
		// A caller may pass its own dialog or null. Either way, onPostExecute dismisses the same
		// dialog that is shown here.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
		}
		mProgressDialog.setMessage("Uploading to Twitter...");
		mProgressDialog.show();
	}

	@Override
	protected Long doInBackground(URL... urls) {
		try {
			// Only the stored token is read here, so the sign-in must have finished before this
			// task runs.
			AccessToken token = new TwitterApp(mActivity, CollageActivity.twitterConsumerKey,
					CollageActivity.twitterConsumerSecret).getAccessToken();
			Configuration conf = new ConfigurationBuilder()
					.setOAuthConsumerKey(CollageActivity.twitterConsumerKey)
					.setOAuthConsumerSecret(CollageActivity.twitterConsumerSecret)
					.setOAuthAccessToken(token.getToken())
					.setOAuthAccessTokenSecret(token.getTokenSecret())
					.setMediaProviderAPIKey(CollageActivity.twitpicApiKey).build();
			String url = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC)
					.upload(new File(mImagePath), MESSAGE);
			// The tweet is sent only after the upload returns its address. A failure in either
			// step lands in the catch and gives 0.
			new TwitterFactory(conf).getInstance().updateStatus(MESSAGE + " " + url);
			return 1L;
		} catch (Exception e) {
			Log.e(tag, "Upload failed " + e);
			return 0L;
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		mProgressDialog.dismiss();
		Toast.makeText(mActivity, result == 1L ? "Posted to Twitter!" : "Twitter upload failed",
				Toast.LENGTH_LONG).show();
	}
}
