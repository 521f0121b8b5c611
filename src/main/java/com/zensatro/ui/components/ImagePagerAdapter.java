/*
 * Supplies a ViewPager with one ImageView per page for an array of image URLs, repeating the array
 * 100 times so the pages cycle over the same images. instantiateItem maps the page position onto a
 * URL, adds an empty ImageView to the pager, and fills it when ImagesService calls back with a
 * bitmap. destroyItem removes the page and recycles its bitmap.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.zensatro.controller.BitmapConsumer;
import com.zensatro.controller.services.ImagesService;

public class ImagePagerAdapter extends PagerAdapter {
	
	/**
	 * This one static object is shared by every instance for adding pages, and each constructor
	 * sets its gravity again.
	 */
	private static final ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
	
	public String[] images;
	private Context context;
	private View progressView;
	
	public ImagePagerAdapter(Context context, String[] images) {
		this.context = context;
		this.images = images;
		layoutParams.gravity = Gravity.CENTER;
	}

	@Override public void finishUpdate(View container) {}
	/**
	 * With 3 URLs the pager reports 300 pages, and page 4 maps to URL index 1. An empty array
	 * gives 0 pages.
	 */
	@Override public int getCount() { return images.length * 100; }
	@Override public void restoreState(Parcelable state, ClassLoader loader) {}
	@Override public Parcelable saveState() { return null; }
	@Override public void startUpdate(View container) {}

	@Override
	public Object instantiateItem(View collection, int position) {
		final ImageView image = new ImageView(context);
		
		int realPosition = position % images.length;
		String imageUrl = images[realPosition];
		
		ImagesService.requestImage(new BitmapConsumer() {
			
			@Override
			public void setBitmap(Bitmap bitmap) {
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageBitmap(bitmap);
			}
		}, imageUrl);
		
		((ViewPager) collection).addView(image, layoutParams);		

		return image;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		int realPosition = position % images.length;
		ImageView iv = (ImageView) view;
		((ViewPager) collection).removeView(iv);
		
		Drawable drawable = iv.getDrawable();
		// A page destroyed before its callback ran has no drawable, so it is only removed from the
		// pager.
		if (drawable instanceof BitmapDrawable) {
			  BitmapDrawable bd = (BitmapDrawable) drawable;
			  Bitmap b = bd.getBitmap();
			  b.recycle();
			}		
	}


	@Override
	public boolean isViewFromObject(View collection, Object image) {
		// The pager passes each page view in here, so identity with the returned ImageView matches
		// a page to its view.
		return collection == ((ImageView) image);
	}
	
}
