/*
 * Orders appointments by start date ascending, placing those with a null start date first.
 */
package com.zensatro.model;

import java.util.Comparator;

public class AppointmentComparator implements Comparator<Appointment> {

	@Override
	public int compare(Appointment lhs, Appointment rhs) {
		if(lhs.getStartDate() == null) {
			return rhs.getStartDate() == null ? 0 : -1;
		} else if(rhs.getStartDate() == null) {
			return 1;
		}
		return lhs.getStartDate().compareTo(rhs.getStartDate());
	}

}
