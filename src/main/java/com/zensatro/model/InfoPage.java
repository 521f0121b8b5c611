package com.zensatro.model;

/**
 * An information page of the business, served as HTML.
 *
 */
public class InfoPage {
	int id;
	String name;
	String url;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return name;
	}
}
