/*
 * Runs Twitter's OAuth sign-in in three steps. A background thread fetches a request token. The UI
 * thread then shows its authorization page in a WebView dialog. When the page redirects to
 * CALLBACK_URL, another thread trades the verifier for an access token and stores it.
 * mRequestToken carries state from the first step to the last. The listener is called on the UI
 * thread for success and for errors, so setListener must come before authorize.
 */
package com.fs.waycooler.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in to Twitter through its authorization page and keeps the access token, its secret and
 * the screen name in SharedPreferences.
 */
public class TwitterApp {

	private static final String tag = "TwitterApp";
	/**
	 * The authorization page redirects here, and the WebView catches this address instead of
	 * loading it.
	 */
	public static final String CALLBACK_URL = "twitterapp://connect";
	private static final String PREFERENCES = "twitter";
	private static final String TOKEN = "access_token";
	private static final String TOKEN_SECRET = "access_token_secret";
	private static final String USER_NAME = "user_name";

	private final Activity mContext;
	private final SharedPreferences mSession;
	private final Twitter mTwitter;
	private RequestToken mRequestToken;
	private TwDialogListener mListener;

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	public TwitterApp(Activity context, String consumerKey, String consumerSecret) {
		mContext = context;
		// Private preferences file whose only contents are the three keys below, so clearing it
		// forgets the whole session.
		mSession = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		// Only the token is checked. processVerifier always writes the secret and the name in the
		// same commit.
		return mSession.getString(TOKEN, null) != null;
	}

	public AccessToken getAccessToken() {
		// Without a stored session both values are null.
		return new AccessToken(mSession.getString(TOKEN, null), mSession.getString(TOKEN_SECRET, null));
	}

	public void resetAccessToken() {
		mSession.edit().clear().commit();
	}

	public String getUsername() {
		// Returns an empty string, not null, when no one has signed in.
		return mSession.getString(USER_NAME, "");
	}

	/** Gets a request token, then shows the authorization page; the rest follows its callback. */
	public void authorize() {
		new Thread() {
			public void run() {
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = mRequestToken.getAuthorizationURL();
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							showLoginDialog(url);
						}
					});
				} catch (Exception e) {
					Log.e(tag, "No request token " + e);
					onError("Error getting request token");
				}
			}
		}.start();
	}

	private void showLoginDialog(String url) {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(mContext);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the callback address. The
				// oauth_verifier query parameter is what the access-token step needs.
				if (url.startsWith(CALLBACK_URL)) {
					dialog.dismiss();
					processVerifier(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.show();
	}

	private void processVerifier(final String verifier) {
		new Thread() {
			public void run() {
				try {
					// Uses the request token from authorize. The callback can only come from the
					// page that this token opened, so the token is always set by now.
					AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					mSession.edit().putString(TOKEN, token.getToken())
							.putString(TOKEN_SECRET, token.getTokenSecret())
							.putString(USER_NAME, token.getScreenName()).commit();
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							// The value passed is always empty, so callers read the name through
							// getUsername.
							mListener.onComplete("");
						}
					});
				} catch (Exception e) {
					Log.e(tag, "No access token " + e);
					onError("Error getting access token");
				}
			}
		}.start();
	}

	private void onError(final String message) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mListener.onError(message);
			}
		});
	}
}
