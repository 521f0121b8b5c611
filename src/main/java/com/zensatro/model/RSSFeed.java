package com.zensatro.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The business's blog feed.
 *
 */
public class RSSFeed {
	private final List<RSSItem> items = new ArrayList<RSSItem>();

	public RSSFeed(org.mcsoxford.rss.RSSFeed feed) {
		for (org.mcsoxford.rss.RSSItem item : feed.getItems()) {
			items.add(new RSSItem(item));
		}
	}

	public List<RSSItem> getAllItems() {
		return items;
	}
}
