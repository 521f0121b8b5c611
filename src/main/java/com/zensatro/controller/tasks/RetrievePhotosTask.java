/*
 * Downloads a business's photo list from the web service, then each photo's bitmap, into a list
 * the gallery adapter also shows. The task clears and refills that shared list, and each progress
 * step just tells the adapter to redraw.
 */
package com.zensatro.controller.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.zensatro.controller.WsConfig;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Photo;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.activities.PhotoGalleryActivity;
import com.zensatro.util.ImageDownloader;

import java.util.ArrayList;

public class RetrievePhotosTask extends GetWsAsyncCall<ResponseModel> {

	private ArrayList<Bitmap> photos;

	private PhotoGalleryActivity.ImageAdapter adapter;

	public RetrievePhotosTask(PhotoGalleryActivity.ImageAdapter adapter, ArrayList<Bitmap> photos, Context context) {
		super("", null, true, ResponseModel.class, context);
		this.adapter = adapter;
		this.photos = photos;
	}

	@Override
	protected ResponseModel call() {

		// Both branches return null, so callers see results only through the filled list and
		// adapter refreshes.
		ResponseModel response = getBusinessPhotos2();
		if (response.isValid()) {

			Photo[] photosObjects = (Photo[]) response.getResult();
			int length = photosObjects.length;

			// Clearing and publishing 0 first makes the gallery drop old photos before any
			// download finishes.
			photos.clear();
			publishProgress(0);

			for (int i = 0; i < length; i++) {
				Bitmap bitmap = extractBitmap(photosObjects[i]);
				photos.add(bitmap);
				publishProgress(i);
			}

		} else {
			return null;
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The progress index is ignored; each update redraws everything from the shared list.
		adapter.notifyDataSetChanged();
	}

	private ResponseModel getBusinessPhotos2() {

		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();

		// Every "ID" in the template becomes the business id, and the authorized URL is then
		// fetched and decoded as a Photo array.
		String endpoint = WsConfig.PHOTOS.replace("ID", businessId + "");
		endpoint = getAuthorizedUrl(endpoint);
		return doGet(endpoint, Photo[].class);

	}

	public Bitmap extractBitmap(Photo photo) {

		int businessId = ZensaTroClient.getInstance().getApplicationDescription().getBusinessId();
		String url = WsConfig.PHOTO_URL.replace("ID", businessId + "").replace("IMAGE", photo.getId() + "");

		Bitmap bitmap = ImageDownloader.getBitmapFromURL(getAuthorizedUrl(url));

		return bitmap;

	}

}
