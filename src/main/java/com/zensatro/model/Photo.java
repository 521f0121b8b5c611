package com.zensatro.model;

/**
 * A photo of the business's gallery.
 *
 */
public class Photo {
	int id;

	public int getId() {
		return id;
	}
}
