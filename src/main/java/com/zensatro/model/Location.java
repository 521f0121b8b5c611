/*
 * Geographic point that checks whether its coordinates are valid, builds a static map thumbnail
 * URL from them and can hold a drawable for that map.
 */
package com.zensatro.model;

import android.graphics.drawable.Drawable;

public class Location {
	/**
	 * The LAT and LONG placeholders each appear twice, and getDrawableURL replaces every
	 * occurrence.
	 */
	private static final String GMAP_THUMB =
		"http://maps.googleapis.com/maps/api/staticmap?center=LAT,LONG&zoom=15&scale=1&size=200x200&sensor=false&markers=color:red%7C%7CLAT,LONG";
	public static final double INVALID = 0;
	
	double latitude = INVALID;
	double longitude = INVALID;

	public Location(double lat, double longit) {
		latitude = lat;
		longitude = longit;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}

	/**
	 * A coordinate exactly equal to 0 makes the location invalid, so (12.5, 0) is invalid.
	 */
	public boolean isValid() {
		return (latitude != INVALID && longitude != INVALID);
	}
	
	public String getDrawableURL() {
		String aURL = GMAP_THUMB.replace("LAT", ""+latitude);
		aURL = aURL.replace("LONG", ""+longitude);
		return aURL;
	}
	
	private Drawable drawable;
	public void setDrawable(Drawable aDrawable) {
		drawable = aDrawable;
	}
	
	public Drawable getDrawable(Drawable aDrawable) {
		return drawable;
	}
	
	@Override
	public String toString() {
		return isValid() ? "" + latitude + " , " + longitude : "(invalid)";
	}
}
