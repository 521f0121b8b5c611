/*
 * Callback that receives a web-service response as a ResponseModel.
 */
package com.zensatro.controller;

import com.zensatro.model.ResponseModel;

public interface WsCallBack {
	void setResponse(ResponseModel response);
}
