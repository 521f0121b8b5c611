package com.zensatro.model;

/**
 * A video attached to a message: a local file while composing, URLs once sent.
 *
 */
public class Video {
	String video_complete_url;
	String thumb_complete_url;

	public Video() {
	}

	public Video(String path) {
		video_complete_url = path;
	}

	public String getVideoCompleteUrl() {
		return video_complete_url;
	}

	public String getThumbCompleteUrl() {
		return thumb_complete_url;
	}
}
