package com.zensatro.controller;

import android.graphics.Bitmap;

/**
 * Implement this interface in Activities that need to get an image from
 * the internet by some Service. 
 *
 */
public interface BitmapConsumer
{
	public void setBitmap(Bitmap bitmap);
}
