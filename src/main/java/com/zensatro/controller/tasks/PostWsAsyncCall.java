package com.zensatro.controller.tasks;

import android.content.Context;

import com.zensatro.controller.WsCallBack;
import com.zensatro.model.ResponseModel;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * POST of a form to a web service, its answer parsed into T.
 *
 */
public class PostWsAsyncCall<T> extends AbstractWsAsyncCall {
	private List<BasicNameValuePair> params;
	private Class<T> clazz;

	public PostWsAsyncCall(String url, WsCallBack consumer, boolean authorize, List<BasicNameValuePair> params,
			Class<T> clazz, Context context) {
		super(url, consumer, authorize, context);
		this.params = params;
		this.clazz = clazz;
	}

	/**
	 * For subclasses that set an authorized {@link #url} themselves and read only the status.
	 */
	public PostWsAsyncCall(Context context) {
		super(null, null, false, context);
	}

	@Override
	protected ResponseModel call() {
		return doRequest("POST", params, clazz);
	}
}
