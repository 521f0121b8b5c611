package com.zensatro.model;

import android.content.Context;
import android.widget.ImageView;

import com.zensatro.controller.services.MessagingService;
import com.zensatro.util.DateUtils;

import java.util.Arrays;

/**
 * A message between a customer and the business, with its attachments.
 *
 */
public class Message {
	int id;
	String subject;
	String body;
	boolean read;
	String created_at;
	String sender;
	Account customer;
	String photo;
	String[] photos;
	Video[] videos;
	String audio;
	Double latitude;
	Double longitude;

	/** Read/unread icon of the message's row. */
	private transient ImageView view;

	public Message() {
	}

	public Message(String subject, String body) {
		this.subject = subject;
		this.body = body;
	}

	public int getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getDate() {
		return DateUtils.formatShortDate(DateUtils.parseTimeZoneFormat(created_at));
	}

	public String getTime() {
		return DateUtils.formatTime(DateUtils.parseTimeZoneFormat(created_at));
	}

	public String getSender() {
		return sender;
	}

	public Account getCustomer() {
		return customer;
	}

	public boolean getRead() {
		return read;
	}

	/**
	 * Mark the message, and tell the server when it is read.
	 */
	public void setRead(boolean read, Context context) {
		this.read = read;
		if (read) {
			MessagingService.requestUpdateMessage(id, context);
		}
	}

	public ImageView getView() {
		return view;
	}

	public void setView(ImageView view) {
		this.view = view;
	}

	public boolean hasLocation() {
		return latitude != null && longitude != null;
	}

	public Location getLocation() {
		return new Location(latitude, longitude);
	}

	public void setLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public boolean hasPhoto() {
		return photo != null && photo.length() > 0;
	}

	public String getPhoto() {
		return photo;
	}

	public boolean hasPhotos() {
		return photos != null && photos.length > 0;
	}

	public String[] getPhotos() {
		return photos;
	}

	public void addPhoto(String path) {
		photos = photos == null ? new String[1] : Arrays.copyOf(photos, photos.length + 1);
		photos[photos.length - 1] = path;
	}

	public boolean hasVideos() {
		return videos != null && videos.length > 0;
	}

	public Video[] getVideos() {
		return videos;
	}

	public void addVideo(String path) {
		videos = videos == null ? new Video[1] : Arrays.copyOf(videos, videos.length + 1);
		videos[videos.length - 1] = new Video(path);
	}

	public boolean hasAudio() {
		return audio != null && audio.length() > 0;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	@Override
	public String toString() {
		return subject;
	}
}
