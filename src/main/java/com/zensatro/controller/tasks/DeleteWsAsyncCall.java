package com.zensatro.controller.tasks;

import android.content.Context;

import com.zensatro.controller.WsCallBack;
import com.zensatro.model.ResponseModel;

/**
 * DELETE of a web service resource.
 *
 */
public class DeleteWsAsyncCall extends AbstractWsAsyncCall {

	public DeleteWsAsyncCall(String url, WsCallBack consumer, boolean authorize, Context context) {
		super(url, consumer, authorize, context);
	}

	@Override
	protected ResponseModel call() {
		return doRequest("DELETE", null, null);
	}
}
