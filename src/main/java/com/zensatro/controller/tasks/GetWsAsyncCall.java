package com.zensatro.controller.tasks;

import android.content.Context;

import com.zensatro.controller.WsCallBack;
import com.zensatro.model.ResponseModel;

/**
 * GET of a web service, its answer parsed into T.
 *
 */
public class GetWsAsyncCall<T> extends AbstractWsAsyncCall {
	private Class<T> clazz;

	public GetWsAsyncCall(String url, WsCallBack consumer, boolean authorize, Class<T> clazz, Context context) {
		super(url, consumer, authorize, context);
		this.clazz = clazz;
	}

	@Override
	protected ResponseModel call() {
		return doGet(authorize ? getAuthorizedUrl(url) : url, clazz);
	}
}
