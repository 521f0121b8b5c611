/*
 * Stand-in for the android-rss library (org.mcsoxford.rss), which no registry serves: loads an RSS 2.0
 * feed over HTTP and parses it. Written from this app's callers.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

/**
 * An item of a feed.
 */
public class RSSItem {
	String title;
	String content;
	Date pubDate;
	Uri link;

	public String getTitle() {
		return title;
	}

	/**
	 * @return the item's description.
	 */
	public String getContent() {
		return content;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public Uri getLink() {
		return link;
	}
}
