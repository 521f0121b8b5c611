package com.zensatro.controller.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zensatro.controller.BitmapConsumer;
import com.zensatro.util.ImageDownloader;

/**
 * Downloads an image and hands it to the consumer.
 *
 */
public class FetchImageTask extends AsyncTask<String, Void, Bitmap> {
	private BitmapConsumer consumer;
	private String uri;

	public FetchImageTask(BitmapConsumer consumer, String uri) {
		this.consumer = consumer;
		this.uri = uri;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return ImageDownloader.getBitmapFromURL(uri);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		consumer.setBitmap(bitmap);
	}
}
