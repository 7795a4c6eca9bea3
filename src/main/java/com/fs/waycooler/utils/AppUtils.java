/*
 * Opens a URL with ACTION_VIEW, and the system picks the app that shows it.
 */
package com.fs.waycooler.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtils {

	public static void openBrowserInUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
