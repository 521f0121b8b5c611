package com.zensatro.model;

import com.zensatro.util.DateUtils;

/**
 * A special offer (deal) of the business.
 *
 */
public class Special {
	int id;
	String name;
	String description;
	String terms;
	String end_date;
	boolean expired;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getTerms() {
		return terms;
	}

	/**
	 * @return the expiry date in the short date format, "" when it has none.
	 */
	public String getExpirationDate() {
		return DateUtils.formatShortDate(DateUtils.parseTimeZoneFormat(end_date));
	}

	public boolean isExpired() {
		return expired;
	}
}
