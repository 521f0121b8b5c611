/*
 * Static text helpers: null-or-empty and e-mail checks, reading the bundled map page as one
 * string, and labelling a TextView with a resource string plus a colon.
 */
package com.zensatro.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * String helpers.
 *
 */
public class StringsUtils {
	private static final String TAG = "ZensaTro.StringsUtils";
	private static final String MAP_HTML = "map.html";

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * @return the map page, with the tokens LATITUDE and LONGITUDE to replace.
	 */
	public static String readMapHTML(Context context) {
		try {
			InputStream input = context.getAssets().open(MAP_HTML);
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty asset gives no token, hence the "" branch.
			Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
			String html = scanner.hasNext() ? scanner.next() : "";
			input.close();
			return html;
		} catch (IOException e) {
			Log.e(TAG, "map page not readable", e);
			// A read failure also yields "", the same as an empty asset.
			return "";
		}
	}

	/**
	 * Set a label to the string followed by a colon.
	 */
	public static void putTwoDots(Activity activity, int textViewId, int stringResId) {
		((TextView) activity.findViewById(textViewId)).setText(activity.getString(stringResId) + ":");
	}
}
