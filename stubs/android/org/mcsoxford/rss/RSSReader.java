/*
 * Stand-in for the android-rss library (org.mcsoxford.rss), which no registry serves: loads an RSS 2.0
 * feed over HTTP and parses it. Written from this app's callers.
 */
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Loads RSS 2.0 feeds.
 */
public class RSSReader {

	/**
	 * @param uri address of the feed
	 */
	public RSSFeed load(String uri) throws RSSReaderException {
		try {
			InputStream input = new URL(uri).openStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(input, null);
				return parse(parser);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			throw new RSSReaderException("feed not loaded: " + uri, e);
		} catch (XmlPullParserException e) {
			throw new RSSReaderException("feed not parsed: " + uri, e);
		}
	}

	private static RSSFeed parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		RSSFeed feed = new RSSFeed();
		RSSItem item = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
				item = new RSSItem();
				feed.getItems().add(item);
			} else if (event == XmlPullParser.START_TAG && item != null) {
				String name = parser.getName();
				String text = parser.nextText();
				if ("title".equals(name)) {
					item.title = text;
				} else if ("description".equals(name)) {
					item.content = text;
				} else if ("link".equals(name)) {
					item.link = Uri.parse(text.trim());
				} else if ("pubDate".equals(name)) {
					try {
						item.pubDate = rfc822.parse(text.trim());
					} catch (ParseException e) {
						item.pubDate = null;
					}
				}
			} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
				item = null;
			}
		}
		return feed;
	}
}
