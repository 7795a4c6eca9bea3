/*
 * Tests each entry of the share sheet from the click to its outcome. Save writes a JPEG through
 * MediaStore and bumps a counter in the app's database. Email builds a send chooser, Twitter signs
 * in over OAuth and uploads through TwitterStandIn, and Facebook posts through the SDK class,
 * which writes into a folder. Before each test the setup marks external storage as mounted and
 * points facebook.standin.dir at this test's temporary folder. It then builds a collage with one
 * sticker, closes its menu and forgets earlier started activities. Tests without network show that
 * the check runs before anything is saved or posted.
 */
package com.fs.waycooler;

import static com.fs.waycooler.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TwitterStandIn;
import twitter4j.internal.http.StandInHttpClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	@Rule
	public TemporaryFolder facebook = new TemporaryFolder();
	private CollageActivity collage;

	@Before
	public void collageWithASticker() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("facebook.standin.dir", facebook.getRoot().getPath());
		collage = collage();
		addSticker(collage, R.drawable.i_wc_face_1);
		click(collage, R.id.button4);
		// Activities started while adding the sticker are cleared, so getNextStartedActivity
		// returns only what the share started.
		shadowOf(collage).clearNextStartedActivities();
	}

	private List<String> saved() {
		// Lists the file path (the DATA column) of every image row in external MediaStore.
		Cursor c = collage.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		List<String> paths = new ArrayList<String>();
		while (c.moveToNext()) {
			paths.add(c.getString(0));
		}
		c.close();
		return paths;
	}

	private int counter() {
		// Opens the app database, reads the first column of the cursor that getImagesNameCounter
		// returns as it comes back, and closes both.
		collage.db.openDataBase();
		Cursor c = collage.db.getImagesNameCounter();
		int counter = c.getInt(0);
		c.close();
		collage.db.close();
		return counter;
	}

	private void noNetwork() {
		// With no active network the app behaves as offline, as the two no-network tests expect.
		shadowOf((ConnectivityManager) collage.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void saveStoresTheCollageOncePerSheet() throws Exception {
		Dialog sheet = share(collage, R.id.save_image);
		List<String> saved = saved();
		assertEquals(1, saved.size());
		byte[] jpeg = Files.readAllBytes(new File(saved.get(0)).toPath());
		// FF D8 is the JPEG start-of-image marker, so the stored file is a JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertTrue(ShadowToast.showedToast("Saved!"));
		assertEquals("Yo, we totally saved that graphic!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, counter());

		// A second entry tapped on the same sheet adds no new row, so a sheet saves at most once.
		// A new sheet saves again, and the counter follows the row count to 2.
		sheet.findViewById(R.id.email).performClick();
		assertEquals(1, saved().size());
		share(collage, R.id.save_image);
		assertEquals(2, saved().size());
		assertEquals(2, counter());
	}

	@Test
	public void saveWithoutStorageShowsTheSdCardDialog() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the save button shows the SD card message instead of a sheet, and
		// nothing is stored.
		click(collage, R.id.img_save);
		assertEquals("SD card not found.\nFor Saving/Sharing SD Card is required.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(saved().isEmpty());
	}

	@Test
	public void emailSendsTheSavedFile() {
		share(collage, R.id.email);
		// The email entry starts a chooser that wraps an ACTION_SEND of type message/rfc822. The
		// stream extra is the file Uri of the one saved image.
		Intent chooser = shadowOf(collage).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertEquals("Made with Jordan Sample's #Waycooler app by #samplestudio! ", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(new File(saved().get(0))), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void emailAfterAFailedSaveSendsNoAttachment() {
		// A media provider that refuses the row, so the save returns no path.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		share(collage, R.id.email);
		Intent send = shadowOf(collage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void emailWithoutNetworkSendsNothing() {
		noNetwork();
		share(collage, R.id.email);
		assertEquals("No network", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(collage).getNextStartedActivity());
		// The network check comes before the save: nothing is stored when it fails.
		assertTrue(saved().isEmpty());
	}

	private static WebView webView(View view) {
		// Depth-first search of the view tree. It returns the first WebView found, or null when
		// there is none.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the authorization page, follows it on the stand-in and returns where it sends the browser. */
	private WebView authorizationPage() throws Exception {
		// The authorization dialog appears only after background work, so the test polls until the
		// latest dialog holds a WebView.
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
		WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		return page;
	}

	private static String callback(WebView page) throws Exception {
		// Loads the authorization address at the location StandInHttpClient.toStandIn maps it to.
		// Redirects are off so that the 302 itself is seen, and its Location header, the app's
		// callback address with the verifier, can be handed back.
		HttpURLConnection browser = (HttpURLConnection) new URL(
				StandInHttpClient.toStandIn(shadowOf(page).getLastLoadedUrl())).openConnection();
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		return browser.getHeaderField("Location");
	}

	@Test
	public void twitterSignsInThenUploadsTheSavedImage() throws Exception {
		// The TwitterStandIn instance is shared through get(), so uploads are counted from its
		// size at the start of the test.
		TwitterStandIn twitter = TwitterStandIn.get();
		int uploads = twitter.uploads.size();
		share(collage, R.id.twitter);
		WebView page = authorizationPage();
		// The callback is handed to the page's WebViewClient as if the browser were going there.
		// This is how the app receives the verifier and continues the sign-in.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback(page));
		waitFor(() -> ShadowToast.showedToast("Posted to Twitter!"));
		assertTrue(ShadowToast.showedToast("Connected to Twitter as " + TwitterStandIn.SCREEN_NAME));
		assertEquals(uploads + 1, twitter.uploads.size());
		// The bytes uploaded equal the saved file's bytes, so Twitter gets the same image that was
		// stored.
		assertArrayEquals(Files.readAllBytes(new File(saved().get(0)).toPath()), twitter.uploads.get(uploads));
		String tweet = twitter.tweets.get(twitter.tweets.size() - 1);
		assertTrue(tweet, tweet.contains("http://twitpic.com/"));

		// With the token kept, the next share goes straight to the upload, with no authorization page.
		share(collage, R.id.twitter);
		waitFor(() -> twitter.uploads.size() == uploads + 2);
	}

	@Test
	public void refusedAccessTokenKeepsNoToken() throws Exception {
		share(collage, R.id.twitter);
		WebView page = authorizationPage();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				callback(page).replaceAll("oauth_verifier=[^&]*", "oauth_verifier=wrong"));
		waitFor(() -> ShadowToast.showedToast("Twitter connection failed"));
		assertFalse(collage.getSharedPreferences("twitter", Context.MODE_PRIVATE).contains("access_token"));
	}

	@Test
	public void facebookPostsTheCollage() throws Exception {
		share(collage, R.id.facebook);
		waitFor(() -> ShadowToast.showedToast("Photo posted to Facebook!"));
		View container = collage.findViewById(R.id.container);
		// The container is drawn again and encoded as JPEG at quality 100. Equal bytes show that
		// the app posts the container as drawn.
		Bitmap bitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
		container.draw(new Canvas(bitmap));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		File[] posted = facebook.getRoot().listFiles();
		// Both files share one id, so after sorting the .jpg comes before the .txt caption.
		Arrays.sort(posted);
		assertEquals(2, posted.length);
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(posted[0].toPath()));
		assertEquals("Created with Jordan Sample's #waycooler app free for iOS and Android. http://collage-app.example",
				new String(Files.readAllBytes(posted[1].toPath()), "UTF-8"));
	}

	@Test
	public void facebookWithoutNetworkPostsNothing() {
		noNetwork();
		share(collage, R.id.facebook);
		assertEquals("No network", ShadowToast.getTextOfLatestToast());
		// No files reach the folder when the network check fails.
		assertEquals(0, facebook.getRoot().listFiles().length);
	}
}
