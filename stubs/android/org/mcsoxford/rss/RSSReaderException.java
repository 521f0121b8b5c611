/*
 * Stand-in for the android-rss library (org.mcsoxford.rss), which no registry serves: loads an RSS 2.0
 * feed over HTTP and parses it. Written from this app's callers.
 */
package org.mcsoxford.rss;

/**
 * The feed could not be loaded or parsed.
 */
public class RSSReaderException extends Exception {
	public RSSReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
