package com.zensatro.model;

import java.util.Date;

/**
 * A post of the business's blog.
 *
 */
public class RSSItem {
	private final String title;
	private final String content;
	private final Date pubDate;
	private final String link;

	public RSSItem(org.mcsoxford.rss.RSSItem item) {
		title = item.getTitle();
		content = item.getContent();
		pubDate = item.getPubDate();
		link = item.getLink() == null ? null : item.getLink().toString();
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getLink() {
		return link;
	}
}
