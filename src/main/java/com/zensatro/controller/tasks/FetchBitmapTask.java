package com.zensatro.controller.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.zensatro.controller.BitmapConsumer;
import com.zensatro.model.ResponseModel;
import com.zensatro.util.ImageDownloader;

/**
 * Downloads an image, with the OAuth token when it needs authentication, and hands it to the consumer.
 *
 */
public class FetchBitmapTask extends AbstractWsAsyncCall {
	private BitmapConsumer bitmapConsumer;

	public FetchBitmapTask(BitmapConsumer bitmapConsumer, String uri, boolean needAuthentication, Context context) {
		super(uri, null, needAuthentication, context);
		this.bitmapConsumer = bitmapConsumer;
	}

	@Override
	protected ResponseModel call() {
		ResponseModel response = new ResponseModel();
		response.setResult(ImageDownloader.getBitmapFromURL(authorize ? getAuthorizedUrl(url) : url));
		return response;
	}

	@Override
	protected void onPostExecute(ResponseModel response) {
		bitmapConsumer.setBitmap((Bitmap) response.getResult());
	}
}
