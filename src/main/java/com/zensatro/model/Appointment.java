/*
 * Models an appointment whose start time arrives as a time-zone-stamped string. DateUtils parses
 * that string once into a cached Date, which three shared patterns format for display. The
 * four-argument constructor builds an outgoing booking with only ids and a date string. The static
 * helpers convert between Date and DateUtils.railsFormat text with a trailing 'Z'.
 */
package com.zensatro.model;

import com.zensatro.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Appointment implements Serializable {
	
	/**
	 * These patterns give a weekday with abbreviated month, day and 12-hour time; a full month
	 * name with day and year; and the time alone.
	 */
	static final String dateTimeFormatString = "EEEE, MMM d h:mm a";
	static final String dateFormatString = "MMMM d, yyyy";
	static final String timeFormatString = "h:mm a";

	/**
	 * These are static instances shared by every Appointment, built with the device's default
	 * locale and time zone.
	 */
	public static final SimpleDateFormat appointmentDateTimeFormat = new SimpleDateFormat(dateTimeFormatString);
	public static final SimpleDateFormat appointmentDateFormat = new SimpleDateFormat(dateFormatString);
	public static final SimpleDateFormat appointmentTimeFormat = new SimpleDateFormat(timeFormatString);

	int id;
	String created_at;
	String updated_at;
	String end_time;
	String start_time;
	String date;

	int customer_id;
	Customer customer;
	
	int business_id;
	Service service;

	/**
	 * This caches start_time. getStartDate fills it lazily, and setStartTime sets it eagerly so
	 * the two stay in step.
	 */
	Date startDate;

	public Appointment() {
		
	}
	
	/**
	 * The Service is created with only its id set, so getServiceId returns serviceId while the
	 * service's other fields keep their defaults.
	 */
	public Appointment(String date, int businessId, int serviceId, int customerId) {
		this();
		this.date = date;
		this.service = new Service();
		this.service.id = serviceId;
		this.customer_id = customerId;
		this.business_id = businessId;
	}

	public String getTitle() {
		return service == null ? "" : service.toString();
	}

	public String getServiceName() {
		return service == null ? "" : service.getName();
	}

	public String getDateString() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	
	public Date getStartDate() {
		if(startDate == null) {
			startDate = DateUtils.parseTimeZoneFormat(start_time);
		}
		return startDate;
	}

	public String getDateTime() {
		return appointmentDateTimeFormat.format(getStartDate());
	}

	public String getDate() {
		return appointmentDateFormat.format(getStartDate());
	}

	public String getTime() {
		return appointmentTimeFormat.format(getStartDate());
	}
	
	public String toString() {
		return getTitle() + " " + getDateTime();
	}

	public CharSequence getSummary() {
		return getTime() + " " + getTitle();
	}

	public Customer getCustomer() {
		return customer;
	}
	
	public int getCustomerId() {
		return customer_id;
	}
	
	
	public int getId(){
		return id;
	}
	
	/**
	 * Returns -1 when no service is attached.
	 */
	public int getServiceId(){
		return service == null ? -1 : service.id;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStartTime(String startTime) {
		start_time = startTime;
		startDate = DateUtils.parseTimeZoneFormat(startTime);
	}
	
	/**
	 * Returns something like "(duration) " with a trailing space so it can sit before other text.
	 * It is empty when there is no service or no duration.
	 */
	public String getServiceDuraton() {
		return service != null && service.hasDuration() ? "("+service.getDurationString() + ") " : "";
	}

	public static Date asRawDate(String timeZoneDate) {
		// The last character is dropped whatever it is.
		String date = timeZoneDate.substring(0, timeZoneDate.length() - 1); // Remove trailing 'Z'
		
		Date dateObject;
		try {
			dateObject = DateUtils.railsFormat.parse(date);
		} catch (ParseException e) {
			// When parsing fails, the current time is used instead of throwing.
			dateObject = new Date();
		}
		return dateObject;
	}

	/**
	 * This is the inverse of asRawDate, adding back the trailing 'Z' that asRawDate strips.
	 */
	public static String forRails(Date date) {
		return DateUtils.railsFormat.format(date) + "Z";
	}
	
	
}
