package com.zensatro.model;

import com.zensatro.util.DateUtils;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders available-time strings chronologically.
 *
 */
public class TimesComparator implements Comparator<String> {

	@Override
	public int compare(String lhs, String rhs) {
		Date left = DateUtils.parseTimeZoneFormat(lhs);
		Date right = DateUtils.parseTimeZoneFormat(rhs);
		if (left == null || right == null) {
			return String.valueOf(lhs).compareTo(String.valueOf(rhs));
		}
		return left.compareTo(right);
	}
}
