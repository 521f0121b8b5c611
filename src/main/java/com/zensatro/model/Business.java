/*
 * Holds one business's profile fields and turns them into display text, social links, open-now
 * checks and a form update. formattedContactInformation builds a block of website, optional
 * address, phone, optional fax and the hours list, and toString returns that block. isBusinessOpen
 * picks today's Weekday from hours in the business's time zone and compares the current time of
 * day with the opening and closing times. copy makes a field-by-field duplicate, and getUpdate
 * turns another instance's address, contact and social fields into request pairs.
 */
package com.zensatro.model;

import android.util.Log;

import com.zensatro.controller.WsConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;

public class Business {
	private static final String FACEBOOK_URL = "https://m.facebook.com/";
	private static final String TWITTER_URL = "https://twitter.com/intent/user?screen_name=";
	
	int id;
	int category_id;
	int vendor_id;
	String created_at;
	String updated_at;
	/**
	 * Zone ID passed to TimeZone.getTimeZone in isBusinessOpen; an ID Java does not recognise
	 * yields GMT.
	 */
	public String time_zone;
	String name;
	String street;
	String city;
	String state;
	String zip;
	String country = "United States";
	String phone;
	String mobile_number;
	String fax;
	/**
	 * Indexed Monday = 0 through Sunday = 6, as isBusinessOpen reads it, so it needs seven
	 * entries.
	 */
	public Weekday[] hours;
	String description;
	/**
	 * Kept as text; only the exact string "true" makes isSignageToBeDisplayed return true.
	 */
	String show_open_sign;
	String facebook_username;
	String twitter_username;
	String website_url;
	String youtube_video_id;
	String youtube_video_thumbnail_url;
	String youtube_video_url;
	boolean show_address;
	Service[] services;
	BusinessLocation[] additional_locations;
	float service_area_distance;
	String blogUrl;
	String[] image_urls;
	
	private String formattedContactInformation;
	
	public String formattedContactInformation() {
		if(formattedContactInformation != null) {
			return formattedContactInformation;
		} else {
			// Sections are appended in a fixed order: website, address, phone, fax, hours.
			StringBuffer cbuf = new StringBuffer();
			cbuf.append("Website:\n");
			cbuf.append(getWebsite());
			cbuf.append("\n\n");
			
			// The address section appears only when show_address is set.
			if(show_address) {
				cbuf.append("Mailing Address:\n");
				cbuf.append(getMailingAddress());
				cbuf.append("\n\n");
			}
			
			cbuf.append("Phone: ");
			cbuf.append(getPhone());
			cbuf.append('\n');
			
			// The fax line is left out when fax is null or empty.
			if(fax != null && fax.length() > 0) {
				cbuf.append("Fax: ");
				cbuf.append(getFax());
				cbuf.append('\n');
			}
			
			cbuf.append("\nHours:\n");
			cbuf.append(getFormattedHours());
			
			String fci = cbuf.toString();
			return fci;
		}
	}
	
	
	public String getBlogUrl(){
		return blogUrl;
	}
	
	public String getWebsite() {
		StringBuffer aBuf = new StringBuffer();
		if(website_url != null && website_url.length() > 0) {
			aBuf.append(website_url);
		} else {
			// With no website_url, a server page is built instead; for example, id 42 gives
			// SERVER_URL + "/businesses/42/website".
			aBuf.append(WsConfig.SERVER_URL).append("/businesses/").append(id).append("/website");
		}
		return aBuf.toString();
	}
	
	public boolean hasGallery() {
		String[] urls = getGalleryImages();
		if(urls == null || urls.length <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public String[] getGalleryImages() {
		return image_urls;
	}
	
	public boolean hasVideo() {
		if(youtube_video_id == null || youtube_video_id.length() <= 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public String getVideoId() {
		return youtube_video_id;
	}
	
	public String getVideoThumbnailURL() {
		return youtube_video_thumbnail_url;
	}
	
	public String getVideoURL() {
		return youtube_video_url;
	}

	public String getMailingAddress() {
		StringBuffer aBuf = new StringBuffer();
		aBuf.append(street);
		aBuf.append('\n');
		aBuf.append(city);
		aBuf.append(' ');
		aBuf.append(state);
		aBuf.append(' ');
		aBuf.append(zip);
		return aBuf.toString();
	}
	
	@Deprecated
	public String getFormattedHours() {
		StringBuffer fhBuf = new StringBuffer();
		// Each Weekday's own toString becomes one line, so hours must not be null here.
		for(Weekday aDay : hours) {
			fhBuf.append(aDay);
			fhBuf.append('\n');
		}
		return fhBuf.toString();
	}
	
	@Override
	public String toString() {
		return formattedContactInformation();
	}

	/**
	 * Arrays such as hours, services, additional_locations and image_urls are shared, not
	 * duplicated, so changing their elements affects both objects.
	 */
	public Business copy() {
		Business copy = new Business();
		copy.id = id;
		copy.category_id = category_id;
		copy.vendor_id = vendor_id;
		copy.created_at = created_at;
		copy.updated_at = updated_at;
		copy.time_zone = time_zone;
		copy.name = name;
		copy.street = street;
		copy.city = city;
		copy.state = state;
		copy.zip = zip;
		copy.phone = phone;
		copy.fax = fax;
		copy.mobile_number = mobile_number;
		copy.hours = hours;
		copy.description = description;
		copy.facebook_username = facebook_username;
		copy.twitter_username = twitter_username;
		copy.website_url = website_url;
		copy.youtube_video_id = youtube_video_id;
		
		copy.youtube_video_thumbnail_url = this.youtube_video_thumbnail_url;
		copy.youtube_video_url = this.youtube_video_url;
		
		copy.show_address = show_address;
		copy.services = services;
		copy.additional_locations = additional_locations;
		copy.country = country;
		copy.show_open_sign = show_open_sign;
		copy.service_area_distance = service_area_distance;
		copy.blogUrl = blogUrl;
		copy.image_urls = image_urls;
		
		return copy;
	}

	/**
	 * Reads only the passed object's values, never this one's, and always returns the same nine
	 * pairs; null fields are passed on as null values.
	 */
	public List<BasicNameValuePair> getUpdate(Business changed) {
		List<BasicNameValuePair> updated = new ArrayList<BasicNameValuePair>(10);
			updated.add(new BasicNameValuePair("business[street]", changed.street));
			updated.add(new BasicNameValuePair("business[city]", changed.city));
			updated.add(new BasicNameValuePair("business[state]", changed.state));
			updated.add(new BasicNameValuePair("business[zip]", changed.zip));
			updated.add(new BasicNameValuePair("business[phone]", changed.phone));
			updated.add(new BasicNameValuePair("business[fax]", changed.fax));
			updated.add(new BasicNameValuePair("business[description]", changed.description));
			updated.add(new BasicNameValuePair("business[facebook_username]", changed.facebook_username));
			updated.add(new BasicNameValuePair("business[twitter_username]", changed.twitter_username));

		return updated;
	}

	// setters/getters
	public String getName() {
		return name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String str) {
		this.street = str;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String c) {
		this.city = c;
	}

	public String getState() {
		return state;
	}

	public void setState(String s) {
		this.state = s;
	}

	public String getZip() {
		// This getter and the similar ones below return "" instead of null, so callers can append
		// or measure the result directly.
		return (zip == null)? "": zip;
	}

	public void setZip(String z) {
		this.zip = z;
	}

	public String getCountry() {
		return (country == null)? "": country;
	}

	public String getPhone() {
		return (phone == null)? "": phone;
	}

	public void setPhone(String p) {
		this.phone = p;
	}

	public String getFax() {
		return (fax == null) ? "": fax;
	}

	public void setFax(String f) {
		this.fax = f;
	}

	public String getMobile() {
		return (mobile_number == null)? "": mobile_number;
	}

	public Weekday[] getHours() {
		return hours;
	}

	public String getDescription() {
		return (description == null)? "":description;
	}

	public void setDescription(String d) {
		this.description = d;
	}

	public String getTwitterUsername() {
		return (twitter_username == null)? "": twitter_username;
	}

	public String getTwitterURL(){
		// A non-null but empty username still returns the bare prefix URL.
		return (twitter_username == null) ? "" : TWITTER_URL + twitter_username; 
	}
	
	public void setTwitterUsername(String t) {
		this.twitter_username = t;
	}

	public String getFacebookUsername() {
		return (facebook_username == null)? "": facebook_username;
	}
	
	public void setFacebookUsername(String f) {
		this.facebook_username = f;
	}
	
	public String getFacebookURL(){
		return (facebook_username == null) ? "" : FACEBOOK_URL + facebook_username; 
	}
	
	public BusinessLocation[] getLocations() {
		// Returns an empty array rather than null, so callers can loop without a null check.
		return (additional_locations == null) ? new BusinessLocation[0] : additional_locations;
	}
	
	public Service[] getServices() {
		return (services == null) ? new Service[0] : services;
	}
	
	public boolean showAddress() {
		return show_address;
	}
	
	public float getServiceAreaDistance() {
		return service_area_distance;
	}

	public String getFormattedAddress() {
		// All three address formatters return "" unless street is non-empty and show_address is
		// set.
		if (this.street != null && this.street.length()!= 0 && showAddress()) {
			StringBuffer sb = new StringBuffer();
			sb.append(street).append("\n")
				.append(city).append(" ")
				.append(state).append(" ")
				.append(zip);
			return sb.toString();
		} else {
			return "";
		}
	}

	public String getFormattedAddressSingleLine() {
		if (this.street != null && this.street.length() != 0 && showAddress()) {
			StringBuffer sb = new StringBuffer();
			sb.append(street).append(", ")
				.append(city).append(", ")
				.append(state).append(", ")
				.append(zip);
			return sb.toString();
		} else {
			return "";
		}
	}
		
	/**
	 * Uses commas with no spaces and leaves out state, for example "1 Main St,Springfield,12345".
	 */
	public String getAddressWithoutState() {
		if (this.street != null && this.street.length() != 0 && showAddress()) {
			StringBuffer sb = new StringBuffer();
			sb.append(street).append(",")
				.append(city).append(",")
				.append(zip);
			return sb.toString();
		} else {
			return "";
		}
	}

	public boolean isBusinessOpen() {
		
		boolean open = false;
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(time_zone));
		// hours[] starts on Monday
		int DoW = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		if(DoW < 0) {
			DoW = 6;
		}
		
		// Only today's entry matters, so opening hours that run past midnight from the day before
		// are not considered.
		Weekday todaysHours = hours[DoW];
		
		if(!todaysHours.open) {
			Log.d("business hours", "closed today");
			return open;
		}
		
		// All three values are milliseconds since midnight; for example, 14:30:15 gives
		// 52,215,000, between a 9:00 opening (32,400,000) and a 17:00 close (61,200,000).
		long oTime_ms = getTimeInMilliseconds_ish(todaysHours.getOpenDate()); 
		long nowTime_ms = (cal.get(Calendar.SECOND) * 1000) + (cal.get(Calendar.MINUTE) * 60 * 1000) + (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000);
		long cTime_ms = getTimeInMilliseconds_ish(todaysHours.getCloseDate());
		
		// Both ends count as open; if closing time is earlier than opening time, this test is
		// never true.
		if(oTime_ms <= nowTime_ms && nowTime_ms <= cTime_ms) {
			open = true;
		}
		
		return open;
	}
	
	// time of day in the zone that Weekday.timeFormat read the hours in
	private static long getTimeInMilliseconds_ish(Date day) {
		// Adds the format's zone offset to the UTC instant and keeps the remainder of one day; for
		// example, 14:00 UTC at offset -5h gives 32,400,000, which is 9:00. A null date counts as
		// midnight.
		return (day==null)? 0: (day.getTime() + Weekday.timeFormat.getTimeZone().getOffset(day.getTime())) % (24 * 60 * 60 * 1000);
	}
	
	public boolean isValid() {
		// Only a non-empty name is required; no other field is checked.
		return (name == null || name.length() <= 0)? false: true;
	}
	
	public boolean isSignageToBeDisplayed() {
		return "true".equals(this.show_open_sign);
	}
}
