package com.zensatro.controller.services;

import android.content.Context;

import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.GetWsAsyncCall;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.InfoPage;

/**
 * Models request methods that regards info pages of the service provider
 */
public class InfoPagesService {
	
	/**
	 * Request list of all info page of the service provider
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	@SuppressWarnings("rawtypes")
	public static GetWsAsyncCall requestInfoPages(WsCallBack wsCallBack, Context context) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.INFO_PAGES.replace("ID", businessId+"");
		GetWsAsyncCall task = new GetWsAsyncCall<InfoPage[]>(endPoint, wsCallBack, true, InfoPage[].class, context);
    	task.execute();
		return task; 
	}
	
	/**
	 * Request the info page of the service provider which id is given in parameter
	 * @param context Context activity of the caller
	 * @param infoPageId identifier of the info page
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @return Task which fetching operation runs in the background
	 */
	@SuppressWarnings("rawtypes")
	public static GetWsAsyncCall requestInfoPage(Context context, int infoPageId, WsCallBack wsCallBack) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.INFO_PAGE.replace("ID", businessId+"");
		endPoint = endPoint.replace("INFO_PAGE", infoPageId + "");
		GetWsAsyncCall task = new GetWsAsyncCall<InfoPage>(endPoint, wsCallBack, true, InfoPage.class, context);
    	task.execute();
		return task; 
	}

}
