package com.zensatro.controller.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zensatro.controller.BitmapConsumer;
import com.zensatro.controller.tasks.FetchBitmapTask;
import com.zensatro.controller.tasks.FetchImageTask;
import com.zensatro.model.ResponseModel;

public class ImagesService {
	
	 /**
     * Request image which the URI is given in parameter
     * @param bitmapConsumer Callback to notify a consumer on the outputs of the task 
     * @param uri URI of the image to fetch
     * @return Task which fetching operation runs in the background
     */
	public static AsyncTask<String, Void, Bitmap> requestImage(BitmapConsumer bitmapConsumer, String uri) {
		
    	AsyncTask<String, Void, Bitmap> task =  new FetchImageTask(bitmapConsumer, uri );
   	 	task.execute();
		return task;
	}
	 
	/**
	 * Request bitmap which the URI is given in parameter 
	 * @param bitmapConsumer Callback to notify a consumer on the outputs of the task 
     * @param uri URI of the image to fetch
	 * @param needAuthentication define if the request as to be authenticated with ZensaTro authentication's token
	 * @param context Context activity of the caller
	 * @return Task which fetching operation runs in the background
	 */
	public static AsyncTask<Object, Integer, ResponseModel> requestBitmap(
			BitmapConsumer bitmapConsumer, String uri, boolean needAuthentication,
			Context context) {
		
		AsyncTask<Object, Integer, ResponseModel> task = new FetchBitmapTask(bitmapConsumer, uri, needAuthentication, context);
		task.execute();
		return task;
	}

}
