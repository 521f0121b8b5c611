package com.zensatro.model;

import com.zensatro.Application;
import com.zensatro.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Opening hours of the business on one day of the week.
 *
 */
public class Weekday {
	/** Format of the opening and closing times, in the business's time zone. */
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

	private static final int[] NAMES = { R.string.footer_weekday_name_monday, R.string.footer_weekday_name_tuesday,
			R.string.footer_weekday_name_wednesday, R.string.footer_weekday_name_thursday,
			R.string.footer_weekday_name_friday, R.string.footer_weekday_name_saturday, R.string.footer_weekday_name_sunday };

	/** 0 is Monday. */
	int day;
	boolean open;
	String open_time;
	String close_time;

	public boolean getOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public Date getOpenDate() {
		return parse(open_time);
	}

	public Date getCloseDate() {
		return parse(close_time);
	}

	public void setOpenTime(Date date) {
		open_time = timeFormat.format(date);
	}

	public void setCloseTime(Date date) {
		close_time = timeFormat.format(date);
	}

	private static Date parse(String time) {
		try {
			return time == null ? null : timeFormat.parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @return the name of the day.
	 */
	public String getWeekday() {
		return Application.getInstance().getStaticResources().getString(NAMES[day]);
	}

	/**
	 * @return "opening - closing", or the closed sign.
	 */
	public String getFormattedHours() {
		if (!open) {
			return Application.getInstance().getStaticResources().getString(R.string.menu_sign_alt_close);
		}
		return open_time + " - " + close_time;
	}

	/**
	 * @return the parameters that send these hours to the server.
	 */
	public List<BasicNameValuePair> getUpdate() {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(4);
		parameters.add(new BasicNameValuePair("weekday[day]", "" + day));
		parameters.add(new BasicNameValuePair("weekday[open]", "" + open));
		if (open) {
			parameters.add(new BasicNameValuePair("weekday[open_time]", open_time));
			parameters.add(new BasicNameValuePair("weekday[close_time]", close_time));
		}
		return parameters;
	}

	@Override
	public String toString() {
		return getWeekday() + " " + getFormattedHours();
	}
}
