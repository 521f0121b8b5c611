/*
 * Fetches and parses an RSS feed from the URL handed to the base class, and wraps either the feed
 * or the error text in a ResponseModel.
 */
package com.zensatro.controller.tasks;

import android.content.Context;
import android.util.Log;

import com.zensatro.controller.WsCallBack;
import com.zensatro.model.RSSFeed;
import com.zensatro.model.ResponseModel;

import org.apache.http.HttpStatus;
import org.mcsoxford.rss.RSSReader;
import org.mcsoxford.rss.RSSReaderException;

/**
 * Loads the business's blog feed; the result is an {@link RSSFeed}.
 *
 */
public class GetFeedTask extends AbstractWsAsyncCall {
	private static final String TAG = "ZensaTro.GetFeedTask";

	public GetFeedTask(WsCallBack consumer, String feedUrl, Context context) {
		super(feedUrl, consumer, false, context);
	}

	@Override
	protected ResponseModel call() {
		ResponseModel response = new ResponseModel();
		try {
			// If load throws, neither the result nor the status code is set.
			response.setResult(new RSSFeed(new RSSReader().load(url)));
			response.setStatusCode(HttpStatus.SC_OK);
		} catch (RSSReaderException e) {
			Log.e(TAG, "feed not read: " + url, e);
			// Only RSSReaderException is caught here, so a runtime failure leaves the method.
			response.setError(e.getMessage());
		}
		return response;
	}
}
