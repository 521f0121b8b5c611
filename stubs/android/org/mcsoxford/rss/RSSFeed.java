/*
 * Stand-in for the android-rss library (org.mcsoxford.rss), which no registry serves: loads an RSS 2.0
 * feed over HTTP and parses it. Written from this app's callers.
 */
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a feed, in its order.
 */
public class RSSFeed {
	private final List<RSSItem> items = new ArrayList<RSSItem>();

	public List<RSSItem> getItems() {
		return items;
	}
}
