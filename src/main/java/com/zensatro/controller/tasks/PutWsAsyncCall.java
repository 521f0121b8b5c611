package com.zensatro.controller.tasks;

import android.content.Context;

import com.zensatro.controller.WsCallBack;
import com.zensatro.model.ResponseModel;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * PUT of a form to a web service, its answer parsed into T.
 *
 */
public class PutWsAsyncCall<T> extends AbstractWsAsyncCall {
	private List<BasicNameValuePair> params;
	private Class<T> clazz;

	public PutWsAsyncCall(String url, WsCallBack consumer, boolean authorize, List<BasicNameValuePair> params,
			Class<T> clazz, Context context) {
		super(url, consumer, authorize, context);
		this.params = params;
		this.clazz = clazz;
	}

	@Override
	protected ResponseModel call() {
		return doRequest("PUT", params, clazz);
	}
}
