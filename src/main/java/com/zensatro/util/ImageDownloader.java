package com.zensatro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images; call it off the main thread.
 *
 */
public class ImageDownloader {
	private static final String TAG = "ZensaTro.ImageDownloader";

	/**
	 * @return the image, or null when it can't be had.
	 */
	public static Bitmap getBitmapFromURL(String url) {
		if (url == null) {
			return null;
		}
		try {
			InputStream input = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (IOException e) {
			Log.e(TAG, "image not loaded: " + url, e);
			return null;
		}
	}
}
