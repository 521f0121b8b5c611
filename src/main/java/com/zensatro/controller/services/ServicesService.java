package com.zensatro.controller.services;

import android.content.Context;
import android.os.AsyncTask;

import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.GetWsAsyncCall;
import com.zensatro.controller.tasks.PostWsAsyncCall;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.InvoiceId;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ServiceExtended;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Models request methods that regards services offered by the service provider
 */
@SuppressWarnings("unchecked")
public class ServicesService {

	/**
	 * Get service provider's catalog of services
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> getCatalog(
			WsCallBack wsCallBack,
			Context context) {
		
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.GET_CATALOG.replace("ID", businessId+"");
		AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<ServiceExtended[]>(endPoint, wsCallBack, true,
				ServiceExtended[].class,context);
		task.execute();
		return task;
	}

	/**
	 * Send order to the service provider in pending status
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param services list of the service's user have selected 
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> sendOrder(
			WsCallBack wsCallBack, 
			List<ServiceExtended> services,
			Context context) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.SEND_ORDER.replace("ID", businessId+"");
		
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		for (ServiceExtended service : services){
			nameValuePairs.add(new BasicNameValuePair("services[]", service.getId()+""));
		}
		
		AsyncTask<Object, Integer, ResponseModel> task = new PostWsAsyncCall<InvoiceId>(endPoint, wsCallBack, true, 
				nameValuePairs, InvoiceId.class,context);
		task.execute();
		return task; 
	}
}
