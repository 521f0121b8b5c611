package com.zensatro.model;

import java.io.Serializable;

/**
 * A web form of the business, shown in a web view.
 *
 */
public class Webform implements Serializable {
	int id;
	String name;
	String url;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
