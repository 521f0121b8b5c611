package com.zensatro.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the server and of the screens.
 *
 */
public class DateUtils {
	/** The server's timestamps without their trailing zone, in UTC. */
	public static SimpleDateFormat railsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	static {
		railsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * @param value a timestamp such as 2013-05-10T14:00:00Z, with an optional fraction and offset
	 * @return the date, or null when there is none.
	 */
	public static Date parseTimeZoneFormat(String value) {
		if (value == null) {
			return null;
		}
		String date = value.replaceAll("\\.\\d+", "").replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @param value a day such as 2013-5-10
	 */
	public static Date parseMediumFormat(String value) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatShortDate(Date date) {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	public static String formatTime(Date date) {
		return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	public static boolean areSameDay(Date first, Date second) {
		if (first == null || second == null) {
			return false;
		}
		Calendar one = Calendar.getInstance();
		one.setTime(first);
		Calendar other = Calendar.getInstance();
		other.setTime(second);
		return one.get(Calendar.YEAR) == other.get(Calendar.YEAR) && one.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}
}
