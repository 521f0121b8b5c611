package com.zensatro.controller.services;

import android.content.Context;
import android.os.AsyncTask;

import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.DeleteWsAsyncCall;
import com.zensatro.controller.tasks.GetWsAsyncCall;
import com.zensatro.controller.tasks.PutWsAsyncCall;
import com.zensatro.controller.tasks.SendMessageTask;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Message;
import com.zensatro.model.ResponseModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Models request methods that regards messages
 */
@SuppressWarnings("unchecked")
public class MessagingService {
	
	/**
	 * Request update the message's which id is given in parameter
	 * @param messageId message identifiers
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestUpdateMessage(int messageId, Context context) {
		
		String endPoint = WsConfig.UPDATE_MESSAGES.replace("ID", messageId+"");
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("read", "true"));
    	AsyncTask<Object, Integer, ResponseModel> task = new PutWsAsyncCall<ResponseModel>(endPoint, null, 
    			true, nameValuePairs, ResponseModel.class, context);
   	 	task.execute();
		return task;
	}

	/**
	 * Request delete the given message
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param message message to delete
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestDeleteMessage(
			WsCallBack wsCallBack,  Message message, Context context) {
		
		int messageId = message.getId();
		String endPoint = WsConfig.DELETE_MESSAGE.replace("ID", messageId+"");
		AsyncTask<Object, Integer, ResponseModel> task = new DeleteWsAsyncCall(endPoint, wsCallBack, true, context);
		task.execute();
		return task;
	}

	/**
	 * Request messages refering to the endPoint : business or customer 
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestMessages(WsCallBack wsCallBack, Context context) {
		
		AsyncTask<Object, Integer, ResponseModel> task;
		String endPoint;
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		
		if (ZensaTroClient.getInstance().isClient()){
			int clientId = ZensaTroClient.getInstance().getUser_id();
	    	endPoint = WsConfig.CUSTOMER_MESSAGES.replace("CUSTOMER", clientId+"");
	    	endPoint = endPoint.replace("ID", businessId+"");

		}else{
			endPoint = WsConfig.BUSINESS_MESSAGES.replace("ID", businessId+"");
		}
    	task = new GetWsAsyncCall<Message[]>(endPoint, wsCallBack, true, Message[].class, context);
   	 	task.execute();
		return task;
	}

	/**
	 * Request the message which id is given in parameter
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param messageId message's identifier to fetch
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestMessageById(WsCallBack wsCallBack,
			String messageId, Context context) {
		
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.MESSAGE_BY_ID.replace("MESSAGE_ID", messageId);
		endPoint = endPoint.replace("ID", businessId+"");
    	AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Message>(endPoint, wsCallBack, true,
				Message.class, context);
   	 	task.execute();
		return task;
	}

	/**
	 * Send message to the service provider set as receiver
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param message message details
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestSendMessage(WsCallBack wsCallBack,
			Message message, Context context) {
		SendMessageTask task = new SendMessageTask(wsCallBack, message, context);
		task.execute();
		return task;
	}
	
	/**
	 * Send message to the service provider select in parameter
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param message message details
	 * @param recipient recipient of the message
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestSendMessage(WsCallBack wsCallBack,
			Message message, int recipient, Context context) {
		SendMessageTask task = new SendMessageTask(wsCallBack, message, recipient, context);
		task.execute();
		return task;
	}

}
