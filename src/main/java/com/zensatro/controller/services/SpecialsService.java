package com.zensatro.controller.services;

import android.content.Context;
import android.os.AsyncTask;

import com.zensatro.controller.BitmapConsumer;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.WsConfig;
import com.zensatro.controller.tasks.GetWsAsyncCall;
import com.zensatro.controller.tasks.PostWsAsyncCall;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Coupon;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.Special;

/**
 * Models request methods that regards specials offered by the service provider
 */
@SuppressWarnings("unchecked")
public class SpecialsService {
	
	/**
	 * Request all specials of this service provider
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestBusinessSpecials(
			WsCallBack wsCallBack, Context context) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
    	String endPoint = WsConfig.BUSINESS_SPECIALS.replace("ID", businessId+"");
    	AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Special[]>(endPoint, wsCallBack, true, 
				Special[].class,context);
   	 	task.execute();
		return task; 
	}

	/**
	 * Request current custom's special
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestCurrentSpecial(
			WsCallBack wsCallBack, Context context) {
		
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
    	String endPoint = WsConfig.CURRENT_SPECIAL.replace("ID", businessId+"");
    	AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Special>(endPoint, wsCallBack, true, 
				Special.class, context);
   	 	task.execute();
		return task;
	}
	/**
	 * Request get the special which id is given in parameter
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task
	 * @param specialID special identifier to fetch
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestGetSpecial(
			WsCallBack wsCallBack, int specialID, Context context) {
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
    	String endPoint = WsConfig.INDIVIDUAL_SPECIAL;
		endPoint = endPoint.replace("ID", Integer.toString(businessId));
    	endPoint = endPoint.replace("{special-id}",  Integer.toString(specialID));
    	AsyncTask<Object, Integer, ResponseModel> task = new GetWsAsyncCall<Special>(endPoint, wsCallBack, true, 
				Special.class, context);
   	 	task.execute();
		return task;
	}
	
	/**
	 * Request the special in parameter's QRCode Image
	 * @param bitmapConsumer Callback to notify a consumer on the outputs of the task 
	 * @param special special to fetch is QRCode Image
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestQRCode(
			BitmapConsumer bitmapConsumer, Special special, Context context) {
		
		String URL = getQRCodeURL( special );
		return ImagesService.requestBitmap(bitmapConsumer, URL, true, context);
	}

	/**
	 * Request check if the content which is a QRCode is a valid coupon
	 * @param wsCallBack Callback to notify a consumer on the outputs of the task 
	 * @param content decoded String from the QRCode
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestValidateCoupon(WsCallBack wsCallBack,
			String content, Context context) {
		
		String endPoint = WsConfig.SCAN_SPECIAL;
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
    	endPoint = endPoint.replace("ID", Integer.toString(businessId));
    	endPoint = endPoint.replace("CODE", content);
    	
		AsyncTask<Object, Integer, ResponseModel> task = new PostWsAsyncCall<Coupon>(endPoint, wsCallBack, true, null , Coupon.class, context );
		task.execute();

		return task;
	}
	
	/**
	 * Get the QRCode's URL  for the coupon in parameter
	 * @param coupon requested coupon
	 * @return URL of the corresponding QRCode
	 */
	public static String getQRCodeURL( Special coupon ){
		
		int specialId = coupon.getId();
		String get_qr_code = WsConfig.QR_CODE.replace("SPECIAL", specialId+"");
		get_qr_code = get_qr_code.replace("CUSTOMER", ZensaTroClient.getInstance().getUser_id()+"");
		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		get_qr_code = get_qr_code.replace("ID", businessId+"");
		
		return get_qr_code;
	}
}
