package com.zensatro.controller.services;

import android.content.Context;
import android.os.AsyncTask;

import com.zensatro.controller.LaunchConsumer;
import com.zensatro.controller.UpdatableInterface;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.GetWsAsyncCall;
import com.zensatro.controller.tasks.InitializeApplicationTask;
import com.zensatro.controller.tasks.PutWsAsyncCall;
import com.zensatro.controller.tasks.SendGCMRegisterIdTask;
import com.zensatro.controller.tasks.UpdateApplicationTask;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Business;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Weekday;
import com.zensatro.ui.activities.AbstractActivity;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Models request methods that regards business object
 */
@SuppressWarnings("unchecked")
public class BusinessService {

	/**
	 * Request business customers
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestBusinessCustomers(
			WsCallBack wsCallBack, Context context) {
		
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.BUSINESS_CUSTOMERS.replace("ID", businessId+"");
    	AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Account[]>(endPoint, wsCallBack, true, 
				Account[].class, context);
   	 	task.execute();
		return task;
	}

	/**
	 * Request update of the business model
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param nameValuePairs attributes to be updated
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestBusinessUpdate(
			WsCallBack wsCallBack, List<BasicNameValuePair> nameValuePairs, Context context) {
		
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.EDIT_BUSINESS.replace("ID", businessId+"");
    	AsyncTask<Object, Integer, ResponseModel> task = new PutWsAsyncCall<Business>(endPoint, 
    			wsCallBack, true, nameValuePairs, Business.class, context);
   	 	task.execute();
		return task;
	}

	/**
	 * Request initialize application
	 * @param launchableConsumer Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static InitializeApplicationTask requestInitializeApplication(
			LaunchConsumer launchableConsumer, Context context) {
		
		InitializeApplicationTask task = new InitializeApplicationTask(launchableConsumer, context);
   	 	task.execute();
		return task;
	}

	/**
	 * Request create view for the application
	 * @param updatableInterface Callback to notify a consumer on the outputs of the task 
	 * @param actualActivity actual activity which is running
	 * @param args Parameters defining the update.
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static UpdateApplicationTask requestUpdateApplication(UpdatableInterface updatableInterface,
			Class<? extends AbstractActivity> actualActivity, Object[] args, Context context) {
		
		UpdateApplicationTask task = new UpdateApplicationTask(updatableInterface, actualActivity, context);
		task.execute(args);
		return task;
	}
	/**
	 * Request update hours of the service provider
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param weekday attributes to be updated
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestHoursUpdate(
			WsCallBack wsCallBack, Weekday weekday, Context context) {
		
		List<BasicNameValuePair> nameValuePairs = weekday.getUpdate();
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String endPoint = WsConfig.EDIT_HOURS.replace("ID", businessId+"");
    	AsyncTask<Object, Integer, ResponseModel> task = new PutWsAsyncCall<Weekday>(endPoint, wsCallBack, true, nameValuePairs, Weekday.class, context);
   	 	task.execute();
		return task;
	}
    /**
     * Request send GCM register id
     * @param context Context activity of the caller
     */
    public static void sendGCMRegisterId(Context context){
    	
		SendGCMRegisterIdTask task = new SendGCMRegisterIdTask(context);
		task.execute();
    }
}
