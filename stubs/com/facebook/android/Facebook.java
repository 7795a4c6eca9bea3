package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in of the Facebook SDK's Facebook class: only the members this app calls. Sign-in
 * succeeds at once; a photos.upload request keeps the picture and its caption in the folder that
 * the system property facebook.standin.dir names and answers the new photo's id.
 */
public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
	}

	private String mAccessToken;

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Grants a fixed token and calls onComplete at once with no login dialog, whereas the SDK
		// first authenticates the user.
		mAccessToken = "stand-in";
		listener.onComplete(new Bundle());
	}

	public String request(Bundle parameters) throws IOException {
		if (!"photos.upload".equals(parameters.getString("method"))) {
			return "{\"error_code\":3,\"error_msg\":\"Unknown method\"}";
		}
		File folder = new File(System.getProperty("facebook.standin.dir",
				new File(System.getProperty("java.io.tmpdir"), "facebook-standin").getPath()));
		folder.mkdirs();
		String id = String.valueOf(System.nanoTime());
		write(new File(folder, id + ".jpg"), parameters.getByteArray("picture"));
		write(new File(folder, id + ".txt"), parameters.getString("caption").getBytes("UTF-8"));
		return "{\"pid\":" + JSONObject.quote(id) + "}";
	}

	private static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
